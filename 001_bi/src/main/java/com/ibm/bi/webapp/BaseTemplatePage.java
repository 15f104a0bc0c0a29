package com.ibm.bi.webapp;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.jsp.Utils;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.webapp.inputBuilders.Builder;
import com.ibm.bi.webapp.inputBuilders.GlobalInputBuilder;
import com.ibm.bi.webapp.utils.VersionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Class that takes care of creating the proper
 * <code>TemplateEngine</code> for a given template. The
 * <code>initialize</code> and <code>buildInput</code> methods need to be
 * implemented by each specific page in order to add the required context to be
 * used when executing the template engine.
 * 
 */
public abstract class BaseTemplatePage {

    /**
     * These values are the variable names handed to the template engine; changing one changes the
     * name every template sees.
     */
    static final String FACTORYMODE = "factoryMode";
    static final String UIPREVIEW = "ui_preview";
    static final String VERSION = "version";
    static final String CURRENTTIME = "currentTime";
    static final String LANGUAGE = "language";
    static final String NEXTGEN3P = "nextgen3p";
    static final String THRIDPARTY_SUFFIX = "thirdPartySuffix";
    static final String DEBUGBUNDLES = "debugBundles";
    static final String BUNDLESUFFIX = "bundleSuffix";
    static final String QUERYSTRING = "queryString";
    static final String USERINFO = "user";
    static final String ADDITIONALINFO = "additionalInfo";
    static final String SHOW_LOADING_INDICATOR = "showLoadingIndicator";
    static final String LOADING_INDICATOR_PROP = "loading.indicator";
    static final String LOADINGCSS_FILE = "css/loading.css";
    static final String LOADINGHTML_FILE = "templates/loading.html";
    static final String LOADINGCSS = "loadingcss";
    static final String LOADINGHTML = "loadinghtml";
    static final String INLINE_CONTEXT = "inlineContext";
    static final String CONFIGURATION = "configuration";
    static final String PERSPECTIVES = "perspectives";
    static final String SSOINFO = "ssoInfo";
    static final String INSTALLINFO = "installInfo";
    static final String LOGIN = "login";
    static final String LOGOUT = "logout";
    static final String URLLOGINPARAMETERS = "urlLoginParameters";
    static final String ROOT_STYLE = "rootStyle";
    static final String IS_IE = "isIE";
    static final String REQUEST_METHOD = "requestMethod";
    static final String GLOBAL = "global";

    // Executor for executing different tasks asynchronically
    protected ExecutorService executorService;

    // Factory for the REST clients used by the builders
    protected RESTClientFactory restClientFactory;

    private String template;
    private TemplateEngineFactory templateEngineFactory;
    private TemplateEngine templateEngine;
    private String loadingcss;
    private String loadinghtml;
    // used for putting global variables into the template input
    private Builder globalInputBuilder;


    // Option of showing a loading indicator while the content is being loaded
    // this can be disabled by enabling property loading.indicator = false
    private static String loadingIndicator = System
            .getProperty(BaseTemplatePage.LOADING_INDICATOR_PROP );
    /**
     * Read once when the class loads and shared by all pages. An absent property means true; any
     * value other than "true" (any case), such as "off", turns the indicator off.
     */
    private static Boolean showLoadingIndicator = ( BaseTemplatePage.loadingIndicator == null ? true
            : Boolean.valueOf( BaseTemplatePage.loadingIndicator ) );



    public BaseTemplatePage( String template,
            TemplateEngineFactory templateEngineFactory,
            ExecutorService executorService,
            RESTClientFactory restClientFactory ) {
        this.template = template;
        this.templateEngineFactory = templateEngineFactory;
        this.executorService = executorService;
        this.restClientFactory = restClientFactory;

        // Each page gets its own global builder; it is run through build, so it receives a REST
        // client for the request.
        this.globalInputBuilder = new GlobalInputBuilder();
    }

    /**
     * This is an expensive operation to perform and as such it should be done
     * only once during the init of the page. The creation of the
     * template is going to read it from resources and it is going to parse the
     * template looking for tags and creating an object model of it.
     * 
     * @throws IOException
     */
    public void init() throws IOException {
        // The engine is created before initialize runs, so subclasses can rely on it from there
        // on.
        templateEngine = templateEngineFactory.create( template );

        // When the indicator is off, the loading css and html fields stay null and are never put
        // into the template input.
        if ( showLoadingIndicator() ) {
            // read the css and html once here instead of on every request
            try ( InputStream loadingcssStream = getClassLoader()
                    .getResourceAsStream( BaseTemplatePage.LOADINGCSS_FILE );
                    InputStream loadinghtmlStream = getClassLoader()
                            .getResourceAsStream(
                                    BaseTemplatePage.LOADINGHTML_FILE ); ) {
                this.loadingcss = IOUtils.toString( loadingcssStream,
                        StandardCharsets.UTF_8 );
                this.loadinghtml = IOUtils.toString( loadinghtmlStream,
                        StandardCharsets.UTF_8 );
            }
        }

        // Runs last, after the engine and the loading resources are in place.
        initialize();
    }

    /**
     * This is the method that gets called when you want to render the html for
     * this. The purpose of the page class is to be allowed to add more specific
     * info to the template before the result that gets written into the given
     * <code>writer</code>.
     * 
     * @param request
     * @param writer
     * @param additionalInfo
     * @throws ServletException
     */
    public void writeHtml( HttpServletRequest request, PrintWriter writer,
            JsonObject additionalInfo ) throws ServletException {
        JsonObject baseInput = buildBaseInputInfo( request );
        // The page may add to or replace entries in baseInput; what it returns is what gets
        // rendered.
        JsonObject inputInfo = buildInput( request, baseInput, additionalInfo );
        // Set after buildInput, so this key always holds the caller's object, whatever the page
        // put there.
        inputInfo.set( BaseTemplatePage.ADDITIONALINFO, additionalInfo );
        write( writer, inputInfo );
    }

    /*
     * Just an overloaded version of <code>writeHtml</code> for those cases
     * where additional info is not available
     */
    public void writeHtml( HttpServletRequest request, PrintWriter writer )
            throws ServletException {
        // An empty object stands in, so pages never receive a null additionalInput.
        writeHtml( request, writer, new JsonObject() );
    }

    public String getTemplate() {
        return this.template;
    }

    /**
     * We make this method part of the contract so we are ensured that the
     * extending classes will always override it and do whatever they need to do
     * in the initialization part of the page.
     * 
     * @throws IOException
     */
    abstract protected void initialize( ) throws IOException;

    /**
     * The method that calculates the data that will be passed to the template
     * engine in order to get the desired html as a result. We are putting the
     * parameter <code>baseInput</code> so in this way all of the pages always
     * have the same base html and then if the particular page needs a specific
     * additional info, then the developer can add it to it depending on his
     * needs.
     * 
     * @param request
     * @param baseInput
     * @param additionalInput
     * @return
     */
    abstract protected JsonObject buildInput( HttpServletRequest request,
            JsonObject baseInput, JsonObject additionalInput );

    /*
     * Get the current date
     */
    protected Date getCurrentDate( ) {
        return new Date();
    }

    /*
     * Get the ClassLoader used to load the resources from
     */
    protected ClassLoader getClassLoader( ) {
        return getClass().getClassLoader();
    }

    /*
     * Build the info map containing generic values that will be added to all
     * the main pages
     */
    protected JsonObject buildBaseInputInfo( HttpServletRequest request ) {
        JsonObject inputInfo = new JsonObject();

        inputInfo.put( BaseTemplatePage.VERSION, getVersion() );
        // A fixed root font size; every page gets the same value.
        inputInfo.put( BaseTemplatePage.ROOT_STYLE, "font-size:16px;" );

        // used in the inlined context, so clients can be aware of when it gets
        // built
        Date currentDate = getCurrentDate();
        // Milliseconds since the epoch, as a string, e.g. "1700000000000".
        inputInfo.put( BaseTemplatePage.CURRENTTIME, Long
                .toString( currentDate.getTime() ) );

        // use factoryMode to determine if we will use default or customer
        // branding
        String factoryMode = request
                .getParameter( BaseTemplatePage.FACTORYMODE );
        // Only "true" (any case) gives true; "1", "yes" or a missing parameter give false. The
        // same rule applies to the flags below.
        inputInfo.put( BaseTemplatePage.FACTORYMODE,
                factoryMode != null ? Boolean.valueOf( factoryMode ) : false );

        // use uiPreview for previewing ui changes
        String uiPreview = request.getParameter( BaseTemplatePage.UIPREVIEW );
        inputInfo.put( BaseTemplatePage.UIPREVIEW,
                uiPreview != null ? Boolean.valueOf( uiPreview ) : false );

        // get debugBundles property to decide if we include the debug js files
        String debugBundles =                 
                request.getParameter( BaseTemplatePage.DEBUGBUNDLES );
        boolean doDebugBundles = debugBundles != null ? Boolean
                .valueOf( debugBundles ) : false;        
        // debugBundles=true gives ".debug.js", anything else ".js".
        inputInfo
                .put( BaseTemplatePage.BUNDLESUFFIX, doDebugBundles
                        ? ".debug.js"
                        : ".js" );

        // get nextgen3p property to decide if we include the nextgen js files
        String nextgen3p = request
                .getParameter( BaseTemplatePage.NEXTGEN3P );
        boolean useNextGen3p = nextgen3p != null ? Boolean
                .valueOf( nextgen3p ) : false;
        // nextgen3p=true gives ".nextgen.js", anything else ".js".
        inputInfo
                .put(
                        BaseTemplatePage.THRIDPARTY_SUFFIX,
                        useNextGen3p ? ".nextgen.js"
                                : ".js" );

        Locale locale = request.getLocale();
        inputInfo.put( BaseTemplatePage.USERINFO, new JsonObject() );
        // Locale "en_US" becomes "en-us"; a locale with no country, such as "fr", stays "fr".
        inputInfo.getObject( BaseTemplatePage.USERINFO ).put(
                BaseTemplatePage.LANGUAGE,
                locale.toString().toLowerCase().replaceAll( "_", "-" ) );

        // store the query string for going back or continue to the SSO url
        // once authenticate is complete
        String queryString = Utils.requestToQueryString( request );
        // A missing query string is stored as empty, never null.
        queryString = ( queryString != null ? queryString : "" );
        // HTML-escaped, so "a=1&b=2" is stored as "a=1&amp;b=2".
        inputInfo.put( BaseTemplatePage.QUERYSTRING, StringEscapeUtils
                .escapeHtml( queryString ) );

        // Used for running on IE only - starting with IE 11.
        inputInfo.put( BaseTemplatePage.IS_IE, isIE( request ) );

        // Optionally show a loading indicator while content is being loaded
        inputInfo
                .put( BaseTemplatePage.SHOW_LOADING_INDICATOR,
                        showLoadingIndicator() );

        // Must follow the same check as init, because the loading css and html are only read
        // there.
        if ( showLoadingIndicator() ) {
            inputInfo.put( BaseTemplatePage.LOADINGCSS, getLoadingCss() );
            inputInfo.put( BaseTemplatePage.LOADINGHTML, getLoadingHtml() );
        }

        return inputInfo;
    }



    /**
     * Static, so it is shared by every page in the class loader. It is filled on first use; a null
     * tag leads to another lookup on the next call.
     */
    static String versionTag = null;
    /**
     * Get the version tag, looked up once and cached afterwards
     * 
     * @return
     */
     String getVersion( ) {
        if ( versionTag == null ) {
            versionTag = this.getVersionUtils().getVersionTag();
        }
        return versionTag;
    }



    protected VersionUtils getVersionUtils( ) {
        return VersionUtils.getInstance();
    }



    /**
     * 
     * @param request containing header data to determine if IE is being used
     * @return true if running in Internet Explorer 11.
     */
    protected boolean isIE( final HttpServletRequest request ) {
        boolean ret = false;
        String userAgent = request.getHeader( "user-agent" );
        // matches() needs the whole header to match, hence ".*" on both sides; "Mozilla/5.0
        // (Windows NT 10.0; Trident/7.0; rv:11.0)" matches.
        if ( userAgent != null && userAgent.matches( ".*Trident/7.*" ) ) {
            ret = true;
        }
        return ret;
    }



    /**
     * 
     * @return whether or not to show loading indicator while page content is
     *         being
     *         loaded
     */
    protected boolean showLoadingIndicator( ) {
        return BaseTemplatePage.showLoadingIndicator;
    }

    protected TemplateEngineFactory getTemplateEngineFactory( ) {
        return this.templateEngineFactory;
    }

    protected String getLoadingCss( ) {
        return this.loadingcss;
    }

    protected String getLoadingHtml( ) {
        return this.loadinghtml;
    }

    /*
     * Common method to write the html using the template engine and the
     * information collected in the <code>inputInfo</code> object
     */
    private void write( Writer writer, JsonObject inputInfo )
            throws ServletException {
        try {
            // Any failure from the engine, checked or not, reaches the servlet as a
            // ServletException that carries the cause.
            this.templateEngine.execute( writer, inputInfo );
        }
        catch ( Exception e ) {
            throw new ServletException( "Failed to retrieve the html from template",
                    e );
        }
    }

    /*
     * Utiliy which makes it easy to run a Builder in the background through
     * the ExecutorService
     */
    protected Future<Object> buildAsync( final Builder builder,
            final HttpServletRequest request ) {
        // Exceptions thrown by build reach the caller from Future.get, wrapped in an
        // ExecutionException.
        return this.executorService.submit( new Callable<Object>() {

            @Override
            public Object call( ) throws Exception {
                return build( builder, request );
            }

        } );
    }

    /*
     * Simple method for executing a builder (synchronically)
     */
    protected Object build( Builder builder, HttpServletRequest request )
            throws Exception {
        Object ret = null;
        // The client is closed when the builder returns or throws, so the builder's result must
        // not depend on the client staying open.
        try ( RESTClient restClient = restClientFactory
                .getClient( request ); ) {

            ret = builder.build( restClient, request );
        }
        return ret;
    }

    /*
     * Get the <code>Builder</code> for adding global components into the
     * TemplateEngine context
     */
    protected Builder getGlobalInputBuilder( ) {
        return this.globalInputBuilder;
    }


}
