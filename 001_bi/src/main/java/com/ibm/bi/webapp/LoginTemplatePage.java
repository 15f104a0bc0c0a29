/*
 * Builds the data model for the login page template. Two bundled scripts are read once from the
 * class path and cached. A user-agent check flags the CAMOBILE client, and global data is fetched
 * through buildAsync. Configuration and login perspectives are then built in sequence with one
 * REST client. A global-data failure is only logged, but a failure in either of the last two
 * aborts the page with a TemplateException.
 */
package com.ibm.bi.webapp;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.webapp.inputBuilders.Builder;
import com.ibm.bi.webapp.inputBuilders.ConfigurationInputBuilder;
import com.ibm.bi.webapp.inputBuilders.PerspectivesInputBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginTemplatePage extends BaseTemplatePage {
    private final static Logger LOGGER = LoggerFactory.getLogger(LoginTemplatePage.class);

    static final String LOGIN_TEMPLATE = "templates/login.html";

    static final String CONFIGJS_FILE = "js/config.min.js";

    static final String LOGINJS_FILE = "js/Login.min.js";

    static final String CONFIGJS = "configjs";

    static final String LOGINJS = "loginjs";

    static final String IS_CAMOBILE = "isCAMOBILE";

    /**
     * Cached script text, null until a load succeeds, so a failed load is retried on the next
     * access.
     */
    private String configjs = null;

    private String loginjs = null;

    private Builder configurationInputBuilder = new ConfigurationInputBuilder(ConfigurationPropertyFactory.getInstance());
    
    /**
     * Built with the login argument, unlike the index page's no-argument perspectives builder.
     */
    private Builder perspectiveInputBuilder = new PerspectivesInputBuilder("login");

    public LoginTemplatePage(TemplateEngineFactory templateEngineFactory, RESTClientFactory restClientFactory, ExecutorService execSvc) {
        super(LOGIN_TEMPLATE, templateEngineFactory, execSvc, restClientFactory);
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.bi.webapp.BaseTemplatePage#initialize()
     */
    @Override
    public void initialize() {
        loadConfigJS();
        loadLoginJS();
    }

    /**
     * Synchronized, with its own null check, so concurrent callers read the resource once. An
     * IOException is logged and leaves the field null.
     */
    synchronized void loadLoginJS() {
        if (loginjs == null) {
            try (InputStream loginIs = getClassLoader().getResourceAsStream(LOGINJS_FILE)) {
                loginjs = IOUtils.toString(loginIs, StandardCharsets.UTF_8);
                LOGGER.trace("Loaded loginjs file {}", LOGINJS_FILE);
            } catch (IOException e) {
                LOGGER.error("Failed to load loginjs.", e);
            }
        }
    }

    synchronized void loadConfigJS() {
        if (configjs == null) {
            try (InputStream configIs = getClassLoader().getResourceAsStream(CONFIGJS_FILE)) {
                configjs = IOUtils.toString(configIs, StandardCharsets.UTF_8);
                LOGGER.trace("Loaded configjs file {}", CONFIGJS_FILE);
            } catch (IOException e) {
                LOGGER.error("Failed to load configjs.", e);
            }
        }
    }

    protected String getConfigjs() {
        if (configjs == null) {
            loadConfigJS();
        }
        return configjs;
    }

    protected String getLoginjs() {
        if (loginjs == null) {
            loadLoginJS();
        }
        return loginjs;
    }

    /**
     * True when the user-agent header contains CAMOBILE anywhere. String.matches must match the
     * whole header, hence the leading and trailing (.*). A missing header gives false.
     */
    protected boolean isCAMOBILE(HttpServletRequest request) {
        String userAgent = request.getHeader("user-agent");
        if (userAgent != null) {
            return userAgent.matches("(.*)CAMOBILE(.*)");
        } else {
            return false;
        }
    }

    protected Builder getConfigurationInputBuilder() {
        return this.configurationInputBuilder;
    }
    
    protected Builder getPerspectiveInputBuilder() {
    	return this.perspectiveInputBuilder;
    }

    @Override
    protected JsonObject buildInput(HttpServletRequest request, JsonObject baseInput, JsonObject additionalInput) {
        baseInput.put(CONFIGJS, getConfigjs());
        baseInput.put(LOGINJS, getLoginjs());
        baseInput.put(IS_CAMOBILE, isCAMOBILE(request));

        // Call global
        try {
            // The future is waited on at once, so global data is fetched before the builds below
            // start. On failure the global key is left out and rendering continues.
            Future<Object> fGlobal = buildAsync(getGlobalInputBuilder(), request);
            baseInput.put("global", fGlobal.get());
        } catch (Exception e) {
            LOGGER.error("Error getting global data to add to base input", e);
        }

        JsonObject inlineContext = new JsonObject();
        // One client serves both builds and is closed by try-with-resources afterwards, even when
        // a build throws.
        try (RESTClient restClient = restClientFactory.getClient(request)) {
            inlineContext.put("configuration", getConfigurationInputBuilder().build(restClient, request));
            inlineContext.put("perspectives", getPerspectiveInputBuilder().build(restClient, request));
        } catch (Exception error) {
            throw new TemplateException(new Message(BiServiceError.ERROR_RETRIEVING_LOGIN_INFO).getMessage(), error);
        }

        // Exposes the request's HTTP method, for example GET or POST, to the template.
        inlineContext.put("requestMethod", request.getMethod());
        baseInput.put("inlineContext", inlineContext);
        return baseInput;
    }

}
