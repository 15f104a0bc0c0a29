package com.ibm.bi.webapp.inputBuilders;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.webapp.TemplateException;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the JSON structure that represents various configuration properties 
 * needed by this module.
 */
public class ConfigurationInputBuilder implements Builder {

	//refers to the section and property used to used for the external sso url
	public static String CONF_SSOLOGIN = "Glass.sso_login";

	//refers to the section and property used to used for the external logout url
	public static String CONF_SSOLOGOUT = "Glass.sso_logout";
	
	//refers to the section and property used to used for the login url query params
	public static String CONF_URLLOGINPARAMETERS = "Glass.urlLoginParameters";
	
	//refers to the section and property for the installation mode
	public static String CONF_INSTALLMODE = "Glass.installMode";

	//refers to the section and property for the product version
	static final String CONF_PRODUCTVERSION = "InstallService.productVersion";

	//refers to section and property for product title
	static final String CONF_PRODUCT_TITLE = "Glass.productTitle";
	
	//refers to the section and property for the legacyLaunchable property
	static final String CONF_LEGACYLAUNCHABLE = "Configuration.LegacyLaunchable";

	//refers to section and property for enableMyPortalPages property
	static final String CONF_PORTALPAGES = "ContentApps/enableMyPortalPages";

	//refers to section and property for supported content locales
	static final String CONF_SUPPORTEDCONTENTLOCALES = "supportedContentLocales_";
	
	//refers to section and property for DatasetService urlQuerySize
	static final String CONF_URLQUERYSIZE = "DatasetService/urlQuerySize";
	
	//refers to instrumentation section and properties
	static final String CONF_INSTRUMENTATION_ENABLED = "Glass.InstrumentationEnabled";
	static final String CONF_INSTRUMENTATION_KEY = "Glass.InstrumentationKey";
	static final String CONF_INSTRUMENTATION_SCRIPTURL = "Glass.InstrumentationScriptURL";
	static final String CONF_INSTRUMENTATION_WHITELIST = "Glass.InstrumentationWhitelist";
	static final String CONF_INSTRUMENTATION_WHITELISTED_VALUES = "Glass.InstrumentationWhitelistedValues";
	static final String CONF_INSTRUMENTATION_SPA_ENABLED = "Glass.InstrumentationSPAEnabled";
	static final String CONF_INSTRUMENTATION_GBT10 = "Glass.InstrumentationGBT10";
	static final String CONF_INSTRUMENTATION_GBT15 = "Glass.InstrumentationGBT15";
	static final String CONF_INSTRUMENTATION_GBT17 = "Glass.InstrumentationGBT17";
	static final String CONF_INSTRUMENTATION_GBT20 = "Glass.InstrumentationGBT20";
	static final String CONF_INSTRUMENTATION_GBT_LVL_CODE = "Glass.InstrumentationGBTLVLCD";
	static final String CONF_INSTRUMENTATION_CATEGORY = "Glass.InstrumentationCategory";
	static final String CONF_INSTRUMENTATION_PRODUCTID = "Glass.InstrumentationProductID";
	
	//refers to maintenance section and properties
	static final String CONF_MAINTENANCE_MESSAGE = "Glass.maintenanceMessage";
	static final String CONF_MAINTENANCE_LINK = "Glass.maintenanceLink";
	static final String CONF_BANNER_MESSAGE = "Glass.bannerMessage";
	static final String CONF_DISABLE_WHATSNEWALERTS = "Glass.disableWhatsNewAlerts";
	static final String CONF_DISABLE_ALTERTBANNER = "Glass.disableAlertBanner";
	
    // MapBox token settings
	static final String CONF_MAPBOX_SECRETTOKEN = "Mapbox.secretToken";
	static final String CONF_MAPBOX_ACCOUNTNAME = "Mapbox.accountName";
	static final String CONF_MAPBOX_TOKEN = "Mapbox.token";
	
	//refers to the features setting that is used to enable/disable features.
    static final String CONF_UI_FEATURE_FLAGS = "UI.FeatureFlags";
    
	//refers to section and property that specifies if XSS encoding is active or not
	static final String XSS_ENCODING = "CAF.caf_tpXSSCheckingUsed";

	//refers to CA valid domain list which may redirect to
	static final String CONF_CLIENT_VALID_DOMAIN_LIST = "ClientValidDomainList";
	
	//refers to the Digital Context Feature
	static final String CONF_DIGITAL_CONTEXT_ENABLED = "Glass.digitalContextEnabled";
	
	//property keys in the ConfigurationInput structure
	static final String SSOINFO = "ssoInfo";
	static final String INSTALLINFO = "installInfo";
	/**
	 * The keys from here on name entries in the output structure the templates read, so renaming
	 * one changes what they receive. Several have the same text as the configuration property they
	 * carry.
	 */
	static final String LEGACYLAUNCHABLE = "Configuration.LegacyLaunchable";
	static final String PRODUCTVERSION = "InstallService.productVersion";
	static final String LOGIN = "login";
	static final String LOGOUT = "logout";
	static final String URLLOGINPARAMETERS = "urlLoginParameters";
	static final String INSTRUMENTATION_CONFIG = "instrumentationConfig";
	static final String ENABLED = "enabled";
	static final String KEY = "key";
	static final String SCRIPTURL = "scriptURL";
	static final String INSTRUMENTATION_WHITELIST = "whitelist";	
	static final String INSTRUMENTATION_WHITELISTED_VALUES = "whitelistedValues";	
	static final String INSTRUMENTATION_SPA_ENABLED = "spaEnabled";
	static final String PRODUCT_TITLE = "productTitle";
	static final String GBT10 = "gbt10";
	static final String GBT15 = "gbt15";
	static final String GBT17 = "gbt17";
	static final String GBT20 = "gbt20";
	static final String GBT_LVL_CODE = "gbtlvlcd";
	static final String INSTRUMENTATION_CATEGORY = "category";
	static final String PRODUCT_ID = "productID";
	/**
	 * Key read from the optional extra input to pick which supportedContentLocales_ property is
	 * used.
	 */
	static final String PRODUCTLOCALE_PROPERTY = "productLocale";
	
	static final String FEATURE_RULES = "featureRules";
	static final String CLIENT_VALID_DOMAIN_LIST = "ClientValidDomainList";
	
    static final String MAINTENANCE_MESSAGE = "Glass.maintenanceMessage";
    static final String MAINTENANCE_LINK = "Glass.maintenanceLink";
    static final String DISABLE_WHATSNEWALERTS = "Glass.disableWhatsNewAlerts";
    static final String DISABLE_ALTERTBANNER = "Glass.disableAlertBanner";
    
    //refers to LP section and properties
 	static final String CONF_LEARNING_PANEL_MODE = "Glass.learningPanelMode";
 	static final String CONF_LEARNING_PANEL_SECRETTOKEN = "Glass.learningPanelSecretToken";
 	static final String CONF_LEARNING_PANEL_SECRETTOKEN_DEV = "Glass.learningPanelSecretTokenDevelopment"; // DEV ONLY!
 	static final String CONF_LEARNING_PANEL_SERVER_URL = "Glass.learningPanelServerUrl";
 	static final String CONF_LEARNING_PANEL_SERVER_URL_DEV = "Glass.learningPanelServerUrlDevelopment"; // DEV ONLY!
	
	/**
	 * Set once by the constructor; build reads it through getConfiguration.
	 */
	private ConfigurationPropertyFactory configuration = null;

	/**
	 * creates the builder that reads its properties from the given configuration
	 */
	public ConfigurationInputBuilder(ConfigurationPropertyFactory configuration){
		// Must not be null: build dereferences the configuration on its first read.
		this.configuration = configuration;
	}

	/**
	 * returns the configuration being used by this builder
	 * @return the configuration
	 */
	public ConfigurationPropertyFactory getConfiguration()
	{
		// build reads the configuration through this getter, so an override here changes where
		// every property comes from.
		return configuration;
	}

	public JsonObject build(
			RESTClient restClient, 
			HttpServletRequest request) throws TemplateException {
		
		// No extra input is passed, so the locale falls back to "en".
		return build(restClient, request, null);
	}
	
	/**
	 * Assembles the configuration properties used by these templates into an input structure
	 * @param restClient the pre-configured and authenticated rest client to use when sending the rest
	 * request to the service
	 * @param request
	 * @param additionalInput additional input, may carry the product locale; may be null
	 * @throws TemplateException thrown when an exception occurs during the building of the input structure
	 * @return the configuration input structure
	 */
	public JsonObject build(
			RESTClient restClient, 
			HttpServletRequest request, 
			JsonObject additionalInput ) throws TemplateException {
		
		JsonObject configInput = new JsonObject();

		ConfigurationPropertyFactory configuration = getConfiguration();

		// These reads pass no default, unlike the instrumentation reads below that default to ""
		// or false. An unset property is therefore passed on as whatever the factory yields for
		// it.
		String installMode = configuration.getStringProperty(CONF_INSTALLMODE).get();
		String ssoLogin = configuration.getStringProperty(CONF_SSOLOGIN).get();
		String ssoLogout = configuration.getStringProperty(CONF_SSOLOGOUT).get();
		String urlLoginParameters = configuration.getStringProperty(CONF_URLLOGINPARAMETERS).get();
		// Defaults to 0 and is put into the output as a number, not a string.
		int legacyLaunchable = configuration.getIntProperty(CONF_LEGACYLAUNCHABLE, 0).get();
		String productVersion = configuration.getStringProperty(CONF_PRODUCTVERSION).get();
		String enableMyPortalPages = configuration.getStringProperty(CONF_PORTALPAGES).get();
		boolean digitalContextEnabled = configuration.getBooleanProperty(CONF_DIGITAL_CONTEXT_ENABLED, false).get();
		
		//instrumentation properties
		boolean instrumentationEnabled = configuration.getBooleanProperty(CONF_INSTRUMENTATION_ENABLED, false).get();
		// Instrumentation strings default to "", so an unset property still appears in
		// instrumentationConfig as an empty string.
		String instrumentationKey = configuration.getStringProperty(CONF_INSTRUMENTATION_KEY, "").get();
		String instrumentationScriptURL = configuration.getStringProperty(CONF_INSTRUMENTATION_SCRIPTURL, "").get();
		boolean instrumentationWhitelist = configuration.getBooleanProperty(CONF_INSTRUMENTATION_WHITELIST, false).get();
		String instrumentationWhitelistedValues = configuration.getStringProperty(CONF_INSTRUMENTATION_WHITELISTED_VALUES, "").get();
		boolean instrumentationSpaEnabled = configuration.getBooleanProperty(CONF_INSTRUMENTATION_SPA_ENABLED, false).get();
		String productTitle = configuration.getStringProperty(CONF_PRODUCT_TITLE, "").get();
		String gbt10 = configuration.getStringProperty(CONF_INSTRUMENTATION_GBT10, "").get();
		String gbt15 = configuration.getStringProperty(CONF_INSTRUMENTATION_GBT15, "").get();
		String gbt17 = configuration.getStringProperty(CONF_INSTRUMENTATION_GBT17, "").get();
		String gbt20 = configuration.getStringProperty(CONF_INSTRUMENTATION_GBT20, "").get();
		String gbtlvlcd = configuration.getStringProperty(CONF_INSTRUMENTATION_GBT_LVL_CODE, "").get();
		String category = configuration.getStringProperty(CONF_INSTRUMENTATION_CATEGORY, "").get();
		String productId = configuration.getStringProperty(CONF_INSTRUMENTATION_PRODUCTID, "").get();

		//mapbox tokens
		String mapboxSecretToken = configuration.getStringProperty(CONF_MAPBOX_SECRETTOKEN).get();
		String mapboxAccountName = configuration.getStringProperty(CONF_MAPBOX_ACCOUNTNAME).get();
		String mapboxToken = configuration.getStringProperty(CONF_MAPBOX_TOKEN).get();
		
        // Defaults to "{}" and is placed under featureRules as a string; it is not parsed here.
        String uiFeatureFlags = configuration.getStringProperty(CONF_UI_FEATURE_FLAGS, "{}").get();
		
		// The configuration property name doubles as the output key for this flag.
		boolean xssEncoding = configuration.getBooleanProperty(XSS_ENCODING, false).get();
		
		String clientValidDomainList = configuration.getStringProperty(CONF_CLIENT_VALID_DOMAIN_LIST, "").get();
		
		//query size for passing data as URLs
		int querySize = configuration.getIntProperty(CONF_URLQUERYSIZE, 4000).get();
		configInput.put(CONF_URLQUERYSIZE, querySize);
		
		//supported content locales
		String locale = getLocale(additionalInput);
		// The locale is appended to the prefix, so for a productLocale of "fr" the property read
		// is "supportedContentLocales_fr". Without one it is "supportedContentLocales_en". The
		// output key is the bare prefix without the locale.
		String supportedContentLocales = configuration.getStringProperty(CONF_SUPPORTEDCONTENTLOCALES + locale, "").get();
		configInput.put(CONF_SUPPORTEDCONTENTLOCALES, supportedContentLocales);
		
        //maintenanceMessage		
		String maintenanceMessage = configuration.getStringProperty(CONF_MAINTENANCE_MESSAGE, "").get();
		//if the maintenance message is not set, check if the banner message is set
		if ("".equals(maintenanceMessage)) {
			maintenanceMessage = configuration.getStringProperty(CONF_BANNER_MESSAGE, "").get();
		}
		String maintenanceLink = configuration.getStringProperty(CONF_MAINTENANCE_LINK, "").get();		
		boolean disableWhatsNewAlerts = configuration.getBooleanProperty(CONF_DISABLE_WHATSNEWALERTS, false).get();
		boolean disableAlertBanner = configuration.getBooleanProperty(CONF_DISABLE_ALTERTBANNER, false).get();
		
		//learning panel properties
		String learningPanelToken = configuration.getStringProperty(CONF_LEARNING_PANEL_SECRETTOKEN).get();
		String learningPanelUrl = configuration.getStringProperty(CONF_LEARNING_PANEL_SERVER_URL).get();
		String learningPanelTokenDev = configuration.getStringProperty(CONF_LEARNING_PANEL_SECRETTOKEN_DEV).get();
		String learningPanelUrlDev = configuration.getStringProperty(CONF_LEARNING_PANEL_SERVER_URL_DEV).get();
		String learningPanelMode = configuration.getStringProperty(CONF_LEARNING_PANEL_MODE).get();
		
		// The SSO values are grouped into one nested object under ssoInfo, not placed at the top
		// level.
		JsonObject ssoInfo = new JsonObject();
		ssoInfo.put(LOGIN, ssoLogin);
		ssoInfo.put(LOGOUT, ssoLogout);
		ssoInfo.put(URLLOGINPARAMETERS, urlLoginParameters);
		
		JsonObject instrumentationConfig = new JsonObject();
		instrumentationConfig.put(ENABLED, instrumentationEnabled);
		instrumentationConfig.put(KEY, instrumentationKey);
		instrumentationConfig.put(SCRIPTURL, instrumentationScriptURL);
		instrumentationConfig.put(INSTRUMENTATION_WHITELIST, instrumentationWhitelist);
		instrumentationConfig.put(INSTRUMENTATION_WHITELISTED_VALUES, instrumentationWhitelistedValues);
		instrumentationConfig.put(INSTRUMENTATION_SPA_ENABLED, instrumentationSpaEnabled);
		instrumentationConfig.put(PRODUCT_TITLE, productTitle);
		instrumentationConfig.put(GBT10, gbt10);
		instrumentationConfig.put(GBT15, gbt15);
		instrumentationConfig.put(GBT17, gbt17);
		instrumentationConfig.put(GBT20, gbt20);
		instrumentationConfig.put(GBT_LVL_CODE, gbtlvlcd);
		instrumentationConfig.put(INSTRUMENTATION_CATEGORY, category);
		instrumentationConfig.put(PRODUCT_ID, productId); // instrumentation product id, not to be confused with the GBT constants
				
		// The install mode is published under installInfo, a different name from its configuration
		// property.
		configInput.put(INSTALLINFO, installMode);
		configInput.put(SSOINFO, ssoInfo);
		configInput.put(LEGACYLAUNCHABLE, legacyLaunchable);
		configInput.put(PRODUCTVERSION, productVersion);
		// The configuration path, slash included, is used as the output key.
		configInput.put(CONF_PORTALPAGES, enableMyPortalPages);
		configInput.put(INSTRUMENTATION_CONFIG,  instrumentationConfig);
		configInput.put(FEATURE_RULES, uiFeatureFlags);
		configInput.put(XSS_ENCODING, xssEncoding);
		configInput.put(CONF_DIGITAL_CONTEXT_ENABLED, digitalContextEnabled);
		configInput.put(CONF_CLIENT_VALID_DOMAIN_LIST, clientValidDomainList);
		
		//mapbox tokens
		configInput.put(CONF_MAPBOX_SECRETTOKEN, mapboxSecretToken);
		configInput.put(CONF_MAPBOX_ACCOUNTNAME, mapboxAccountName);
		configInput.put(CONF_MAPBOX_TOKEN, mapboxToken);
		
		configInput.put(MAINTENANCE_MESSAGE, maintenanceMessage);
		configInput.put(MAINTENANCE_LINK, maintenanceLink);
		configInput.put(DISABLE_WHATSNEWALERTS, disableWhatsNewAlerts);
		configInput.put(DISABLE_ALTERTBANNER, disableAlertBanner);
		
		//learning panel properties
		configInput.put(CONF_LEARNING_PANEL_SECRETTOKEN, learningPanelToken);
		configInput.put(CONF_LEARNING_PANEL_SERVER_URL, learningPanelUrl);
		configInput.put(CONF_LEARNING_PANEL_SECRETTOKEN_DEV, learningPanelTokenDev); // DEV ONLY!
		configInput.put(CONF_LEARNING_PANEL_SERVER_URL_DEV, learningPanelUrlDev); // DEV ONLY!
		configInput.put(CONF_LEARNING_PANEL_MODE, learningPanelMode);

		return configInput;
	}

	/**
	 * Returns "en" when the input is null or has no productLocale. An empty productLocale is kept,
	 * which makes the property read "supportedContentLocales_" with no suffix.
	 */
	private String getLocale(JsonObject additionalInput) {
		String locale = null;
		if(additionalInput!=null){
			locale = additionalInput.getString(PRODUCTLOCALE_PROPERTY);
		}
		return locale!=null? locale : "en";
	}
}
