/*
 * Builds the data model for the main index page template. Two bundled scripts are read once from
 * the class path, cached, and copied into every model. Most per-request lookups are then started
 * through buildAsync and collected afterwards. Global data and theme CSS go into the base input,
 * and the rest go into an inlineContext object. Configuration, and tenants for administrators, are
 * built synchronously afterwards because they depend on earlier results. A locale from the query
 * string, or else from the user's preferences, finally overrides the user's language.
 */
package com.ibm.bi.webapp;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.webapp.inputBuilders.AccountInputBuilder;
import com.ibm.bi.webapp.inputBuilders.AuthinfoInputBuilder;
import com.ibm.bi.webapp.inputBuilders.Builder;
import com.ibm.bi.webapp.inputBuilders.CapabilitiesInputBuilder;
import com.ibm.bi.webapp.inputBuilders.ConfigurationInputBuilder;
import com.ibm.bi.webapp.inputBuilders.CredentialsInputBuilder;
import com.ibm.bi.webapp.inputBuilders.PerspectivesInputBuilder;
import com.ibm.bi.webapp.inputBuilders.PreferencesInputBuilder;
import com.ibm.bi.webapp.inputBuilders.TaxonomyInputBuilder;
import com.ibm.bi.webapp.inputBuilders.TenantsInputBuilder;
import com.ibm.bi.webapp.inputBuilders.ThemeCssInputBuilder;
import com.ibm.bi.webapp.inputBuilders.UserProfileSettingsInputBuilder;
import com.ibm.bi.webapp.utils.VersionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request data lives only in the local variables of buildInput. The instance fields are the cached
 * script text and the builders, and every request shares them.
 */
public class IndexTemplatePage extends BaseTemplatePage {
    private final static Logger LOGGER = LoggerFactory.getLogger(IndexTemplatePage.class);

    /**
     * Class path resources whose text is embedded in the model under the configjs and entryjs
     * keys.
     */
    static final String INDEX_TEMPLATE = "templates/index.html";

    static final String CONFIGJS_FILE = "js/config.min.js";

    static final String ENTRYJS_FILE = "js/Entry.min.js";

    static final String CONFIGJS = "configjs";

    static final String ENTRYJS = "entryjs";

    static final String LOGIN_PATH = "/bi/v1/login";
    
    /**
     * Keys under which lookup results are stored in inlineContext for the template.
     */
    static final String AUTHINFO = "authInfo";
    
    static final String VERSIONINFO = "versionInfo";

    static final String ACCOUNT = "userAccount";

    static final String CAPABILITIES = "capabilities";

    static final String CREDENTIALS = "credentials";

    static final String PREFERENCES = "preferences";

    static final String USERPROFILESETTINGS = "userProfileSettings";

    static final String TAXONOMY = "taxonomy";

    static final String TENANTS = "tenants";

    /**
     * Flags read from the account result to decide whether the tenants lookup runs.
     */
    static final String IS_SYSTEM_ADMIN = "isSystemAdmin";

    static final String IS_TENANT_ADMIN = "isTenantAdmin";

    /**
     * Name of both the query parameter and the preference key that can supply a locale override.
     */
    static final String PROD_LOCALE = "productLocale";

    static final String THEME_CSS = "themeCss";

    /**
     * Cached script text. It stays null until a load succeeds, so a failed load is tried again on
     * the next access.
     */
    private String configjs = null;

    private String entryjs = null;

    /**
     * One builder instance per page, reused across all requests.
     */
    private Builder configurationInputBuilder = new ConfigurationInputBuilder(ConfigurationPropertyFactory.getInstance());

    private Builder authinfoInputBuilder = new AuthinfoInputBuilder();

    private Builder accountInputBuilder = new AccountInputBuilder();

    private Builder capabilitiesInputBuilder = new CapabilitiesInputBuilder();

    private Builder credentialsInputBuilder = new CredentialsInputBuilder();

    private Builder preferencesInputBuilder = new PreferencesInputBuilder();

    private Builder userProfileSettingsInputBuilder = new UserProfileSettingsInputBuilder();

    private Builder taxonomyInputBuilder = new TaxonomyInputBuilder();

    private Builder tenantsInputBuilder = new TenantsInputBuilder();

    private Builder perspectivesInputBuilder = new PerspectivesInputBuilder();

    public IndexTemplatePage(TemplateEngineFactory templateEngineFactory, RESTClientFactory restClientFactory, ExecutorService execSvc) {
        super(INDEX_TEMPLATE, templateEngineFactory, execSvc, restClientFactory);
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.bi.webapp.BaseTemplatePage#initialize()
     */
    @Override
    public void initialize() {
        // Loading here spares the first request the resource read; the getters still load lazily
        // if this has not run or has failed.
        loadConfigJS();
        loadEntryJS();
    }

    /**
     * Synchronized, with its own null check, so that concurrent first callers read the resource
     * once. An IOException is logged and leaves the field null.
     */
    private synchronized void loadConfigJS() {
        if (configjs == null) {
            try (InputStream configIs = getClassLoader().getResourceAsStream(CONFIGJS_FILE)) {
                configjs = IOUtils.toString(configIs, StandardCharsets.UTF_8);
                LOGGER.trace("Loaded configjs file {}", CONFIGJS_FILE);
            } catch (IOException e) {
                LOGGER.error("Failed to load configjs.", e);
            }
        }
    }

    private synchronized void loadEntryJS() {
        if (entryjs == null) {
            try (InputStream entryIs = getClassLoader().getResourceAsStream(ENTRYJS_FILE)) {
                entryjs = IOUtils.toString(entryIs, StandardCharsets.UTF_8);
                LOGGER.trace("Loaded entryjs file {}", ENTRYJS_FILE);
            } catch (IOException e) {
                LOGGER.error("Failed to load entryjs.", e);
            }
        }
    }

    protected String getConfigjs() {
        // Once the text is cached, it is returned without taking the lock.
        if (configjs == null) {
            loadConfigJS();
        }
        return configjs;
    }

    protected String getEntryjs() {
        if (entryjs == null) {
            loadEntryJS();
        }
        return entryjs;
    }

    protected Builder getConfigurationInputBuilder() {
        return this.configurationInputBuilder;
    }

    protected Builder getAuthinfoInputBuilder() {
		return this.authinfoInputBuilder;
	}

    protected Builder getAccountInputBuilder() {
        return this.accountInputBuilder;
    }

    protected Builder getCapabilitiesInputBuilder() {
        return this.capabilitiesInputBuilder;
    }

    protected Builder getCredentialsInputBuilder() {
        return this.credentialsInputBuilder;
    }

    protected Builder getPreferencesInputBuilder() {
        return this.preferencesInputBuilder;
    }

    protected Builder getPerspectivesInputBuilder() {
        return this.perspectivesInputBuilder;
    }

    protected Builder getUserProfileSettingsInputBuilder() {
        return this.userProfileSettingsInputBuilder;
    }

    protected Builder getTaxonomyInputBuilder() {
        return this.taxonomyInputBuilder;
    }

    protected Builder getTenantsInputBuilder() {
        return this.tenantsInputBuilder;
    }

    /**
     * Unlike the other builders, a new instance is made on each call because it takes the
     * request's factoryMode flag.
     */
    protected Builder getThemeCssInputBuilder(boolean factoryMode) {
        return new ThemeCssInputBuilder(factoryMode);
    }

    /**
     * Runs a builder on the calling thread with a REST client obtained for this request.
     * Try-with-resources closes the client whether build returns or throws.
     */
    private Object build(Builder builder, HttpServletRequest request, JsonObject additionalInput) throws Exception {
        try (RESTClient restClient = restClientFactory.getClient(request)) {
            return builder.build(restClient, request, additionalInput);
        }
    }

    @Override
    protected JsonObject buildInput(HttpServletRequest request, JsonObject baseInput, JsonObject additionalInput) {
        baseInput.put(CONFIGJS, getConfigjs());
        baseInput.put(ENTRYJS, getEntryjs());
        // The check comes after the script keys are written, so those keys are already in
        // baseInput when this throws.
        if (executorService == null) {
            throw new TemplateException("executorService is null...");
        }
        // Defaults to false when the base input has no factoryMode key.
        boolean factoryMode = baseInput.containsKey("factoryMode") ? baseInput.getBoolean("factoryMode") : false;
        JsonObject inlineContext = new JsonObject();
        try {
            // All asynchronous builds are requested before the first get(), so they can proceed
            // together instead of waiting on each other. Each get() then blocks until its own
            // result is ready.
            Future<Object> fGlobal = buildAsync(getGlobalInputBuilder(), request);

            Future<Object> fCredentials = buildAsync(getCredentialsInputBuilder(), request);
            Future<Object> fAuthInfo = buildAsync(getAuthinfoInputBuilder(), request);
            Future<Object> fAccount = buildAsync(getAccountInputBuilder(), request);
            Future<Object> fPerspective = buildAsync(getPerspectivesInputBuilder(), request);
            Future<Object> fCapabilities = buildAsync(getCapabilitiesInputBuilder(), request);
            Future<Object> fPreferences = buildAsync(getPreferencesInputBuilder(), request);
            Future<Object> fUserProfile = buildAsync(getUserProfileSettingsInputBuilder(), request);
            Future<Object> fTaxonomy = buildAsync(getTaxonomyInputBuilder(), request);
            Future<Object> fThemeCss = buildAsync(getThemeCssInputBuilder(factoryMode), request);

            // Global data and theme CSS belong in the base input; everything else goes into
            // inlineContext.
            baseInput.put("global", fGlobal.get());

            inlineContext.put(CREDENTIALS, fCredentials.get());
            inlineContext.put(AUTHINFO, fAuthInfo.get());
            inlineContext.put(CAPABILITIES, fCapabilities.get());
            inlineContext.put(PREFERENCES, fPreferences.get());
            inlineContext.put(USERPROFILESETTINGS, fUserProfile.get());
            inlineContext.put("perspectives", fPerspective.get());
            baseInput.put(THEME_CSS, fThemeCss.get());
            
            // The preferences result is the additional input to the configuration builder, so
            // configuration can only be built after fPreferences has completed.
            JsonObject preferences = (JsonObject)inlineContext.get("preferences");

            JsonObject configuration = (JsonObject)build(getConfigurationInputBuilder(), request, preferences);
            inlineContext.put("configuration", configuration);

            // Taxonomy is optional: a failure is logged and the key is left out. A failure in any
            // other lookup aborts the page.
            try{
                inlineContext.put(TAXONOMY, fTaxonomy.get());

            	} catch (Exception e) {
                LOGGER.error("Error getting taxonomy data to add to context", e);
            }

            JsonObject accountInfo = (JsonObject) fAccount.get();
            inlineContext.put(ACCOUNT, accountInfo);

            // Tenants are fetched only for system or tenant administrators; for other users the
            // key is absent.
            if (accountInfo.getBoolean(IS_SYSTEM_ADMIN) || accountInfo.getBoolean(IS_TENANT_ADMIN)) {
                inlineContext.put(TENANTS, build(getTenantsInputBuilder(), request));
            }
            inlineContext.put(VERSIONINFO, getVersionUtils().getVersion());
        } catch (UnauthorizedException ua) {
            throw ua;
        } catch (Exception error) {
            // Future.get wraps a task's failure in an ExecutionException, so an
            // UnauthorizedException thrown inside a builder arrives as the cause. Only that one
            // level is checked; any other failure becomes a session-info TemplateException.
            Throwable cause = error.getCause();
            if (cause instanceof UnauthorizedException) {
                throw (UnauthorizedException) cause;
            } else {
                throw new TemplateException(new Message(BiServiceError.ERROR_RETRIEVING_SESSION_INFO).getMessage(), error);
            }
        }

        // The locale override runs last because it reads preferences from the finished
        // inlineContext.
        baseInput.put("inlineContext", inlineContext);
        overrideLocale(baseInput, inlineContext, request);
        return baseInput;
    }

    @Override
    protected VersionUtils getVersionUtils() {
        return VersionUtils.getInstance();
    }

    /**
     * The query parameter wins over the stored preference. For example, ?productLocale=pt_BR
     * passes isLocaleSpecified and sets user.language to pt-br. A missing or unrecognised value
     * falls back to preferences.productLocale, which is copied unchanged.
     */
    private void overrideLocale(JsonObject baseInput, JsonObject inlineContext, HttpServletRequest request) {
        if (isLocaleSpecified(request)) {
            setQueryStringLocale(baseInput, request);
        } else {
            setUserPreferenceLocale(baseInput, inlineContext);
        }
    }

    /**
     * True only if the parameter is present and maps to a locale available in the JVM, "pt_BR"
     * read as "pt-BR"; a parse failure, or text that is no language tag, counts as not specified.
     */
    private boolean isLocaleSpecified(HttpServletRequest request) {
        String urlLocaleParam = request.getParameter(PROD_LOCALE);
        if (urlLocaleParam != null) {
            try {
                Locale locale = Locale.forLanguageTag(urlLocaleParam.replace('_', '-'));
                return !locale.getLanguage().isEmpty() && LocaleUtils.isAvailableLocale(locale);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private void setQueryStringLocale(JsonObject baseInput, HttpServletRequest request) {
        // Only reached after isLocaleSpecified has confirmed the parameter is present, so it is
        // not null here.
        String urlLocaleParam = request.getParameter(PROD_LOCALE);

        // Without a user object in the base input nothing is overridden. The value is lower-cased
        // and underscores become hyphens, so en_GB is stored as en-gb.
        if (baseInput.containsKey("user")) {
            baseInput.getObject("user").put("language", urlLocaleParam.toLowerCase().replaceAll("_", "-"));
        }
    }

    private void setUserPreferenceLocale(JsonObject baseInput, JsonObject inlineContext) {
        // Both the preferences object and its productLocale key must be present, and a null value
        // is ignored.
        if (inlineContext.containsKey("preferences") && inlineContext.getObject("preferences").containsKey(PROD_LOCALE)) {
            String userPreferenceLocale = inlineContext.getObject("preferences").getString(PROD_LOCALE);
            if (userPreferenceLocale != null && baseInput.containsKey("user")) {
                baseInput.getObject("user").put("language", userPreferenceLocale);
            }
        }
    }

}
