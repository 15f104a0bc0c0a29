package com.ibm.bi.webapp;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.platform.commons.security.PassportValidator;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IndexPage uses a mustache template and a JsonObject to parse and build the
 * html needed to be returned to the browser.
 * 
 * 
 */
public class IndexPage extends HttpServlet {
	public static final String INIT_TEMPLATE = "htmlTemplate"; // init-param name for the html template
	private static final long serialVersionUID = 1L;
	static final String PARAM_LEGACY_LOGIN = "legacyLogin"; 
	static final String NO_CACHE_PROP = "biservice.disable.cache";
	static final String ERROR_TITLE = "errorTitle";
	static final String ERROR_MESSAGE = "errorMessage";
	static final String PARAM_CAM_NAMESPACE = "CAMNamespace";
	private static final Logger LOGGER = LoggerFactory.getLogger( IndexPage.class );

	private TemplateEngineFactory templateEngineFactory = null;
	private RESTClientFactory restClientFactory;

	// dynamic html template set from init param on the page
	private String initTemplate = null;
	// pages used for serving the html
	private IndexTemplatePage indexTemplatePage;
	private LoginTemplatePage loginTemplatePage;
	private ErrorTemplatePage errorTemplatePage;
	private PassportValidator passportValidator;
	
	
	// Executor service for running parallel tasks
	@Resource ( lookup = "concurrent/biExecSvc" )
	ExecutorService executorService;	
	
	/**
	 * Boolean.getBoolean is true only if the system property equals "true", ignoring case. It is
	 * read once, when the class loads.
	 */
	private static boolean noCacheMode = Boolean.getBoolean( NO_CACHE_PROP );

	/**
	 * This constructor initializes required singletons needed by this servlet
	 */
	public IndexPage( ) {
		// The REST factory is started in the constructor, before init, and the passport validator
		// is built on top of it.
		this.restClientFactory = RESTClientFactory.getInstance();
		this.restClientFactory.startup();
		this.passportValidator = new PassportValidator( this.restClientFactory, 
				ConfigurationPropertyFactory.getInstance() );
	}
	
	

	/**
	 * This initializes the servlet including its template pages
	 * 
	 * @throws ServletException
	 *             if can't initialize template engine.
	 */
	@Override
	public void init( final ServletConfig servletConfig) throws ServletException {
		super.init( servletConfig );
		// Runs before the init parameter is read. The executor is injected after construction, so
		// it is available here but not in the constructor.
		initializeTemplates();
		initTemplate = servletConfig.getInitParameter( INIT_TEMPLATE );
	}


	
	protected TemplateEngineFactory getTemplateEngineFactory( ) {
		return this.templateEngineFactory;
	}
	
	/**
	 * @return traits - support testing
	 */
	protected RESTClientFactory getRestClientFactory( ) {
		return this.restClientFactory;
	}
	
	/**
	 * @return traits - support testing
	 */
	protected String getInitTemplate( ) {
		return this.initTemplate;
	}
	
	/**
	 * @return traits - support testing
	 */
	protected boolean isNoCacheMode( ) {
		return IndexPage.noCacheMode;
	}
	
	/**
	 * @return traits - support testing
	 */
	protected PassportValidator getPassportValidator( ) {
		return this.passportValidator;
	}
	
	@Override
	public void doGet( final HttpServletRequest request,
			final HttpServletResponse response) throws ServletException,
			IOException {

		// if we're in no-cache mode, then initialize templates on each request
		if ( isNoCacheMode() ) {
			// Rebuilds all three pages and re-reads their templates on every request, so template
			// edits show up without a restart.
			initializeTemplates();
		}

		// Must be set before any request parameter is read, and the template pages read parameters
		// further down.
		request.setCharacterEncoding( "UTF-8" );
		// Set before getWriter so that the writer encodes the page as UTF-8.
		response.setContentType("text/html; charset=UTF-8");

		PrintWriter writer = response.getWriter();
		BaseTemplatePage templatePage = null;
		try {
			try {
				if ( getInitTemplate() != null ) {
					// A fixed template from the init parameter skips the passport check entirely.
					templatePage = findTemplatePage( getInitTemplate() );
				} else {
					// determine if we can load the biservice html content or whether to load the login page
					templatePage = resolveTemplateToShow ( request, response );
				}
				templatePage.writeHtml( request, writer );
			} catch ( UnauthorizedException ue ) {
				// checkPassportValidity did not notice invalid ticket, but later ticket-authenticated REST call returned 401
				LOGGER.warn( "passport validation passed but the session is actually not valid anymore", ue );
				// The inner try handles a 401 that only showed up during rendering. The outer
				// catch also covers a TemplateException thrown while rendering this login
				// fallback.
				getLoginTemplatePage().writeHtml( request, writer );
			}
		} catch ( TemplateException te ) {
			LOGGER.error( "failure while rendering the index page", te );
			JsonObject additionalInfo = new JsonObject();
			additionalInfo.put( ERROR_MESSAGE, te.getMessage() );
			// The exception message reaches the error page as additionalInput; ErrorTemplatePage
			// escapes it for JavaScript.
			getErrorTemplatePage().writeHtml( request, writer, additionalInfo );
		}
		writer.close();
	}

	@Override
	public void doPost( final HttpServletRequest request,
			final HttpServletResponse response) throws ServletException,
			IOException {
		doGet( request, response );
	}
	
	/*
	 * a content page name is obtained from the <init-param><init-param-value> value
	 * this is surely a template path of some sort but at the moment there
	 * are only a few such templates:  "index.html" and "login.html"
	 */
	private BaseTemplatePage findTemplatePage( final String template ) {
		BaseTemplatePage templatePage;
		// The match is exact, so any other path, even one that differs only in case, raises a
		// TemplateException that doGet renders as the error page.
		switch ( template ) {
		case "templates/index.html":
			templatePage = getIndexTemplatePage();
			break;
		case "templates/login.html":
			templatePage = getLoginTemplatePage(); 
			break;
		default:
			String errorMessage = new Message( 
					BiServiceError.UNKNOWN_HTML_TEMPLATE,
					template ).getMessage();
			throw new TemplateException( errorMessage );
		}
		return templatePage;
	}

	/**
	 * This method is only exposed for testing
	 * 
	 * @return
	 */
	protected IndexTemplatePage getIndexTemplatePage( ) {
		return this.indexTemplatePage;
	}

	/**
	 * This method is only exposed for testing
	 * 
	 * @return
	 */
	protected LoginTemplatePage getLoginTemplatePage( ) {
		return this.loginTemplatePage;
	}
	
	/**
	 * This method is only exposed for testing
	 * 
	 * @return
	 */
	protected ErrorTemplatePage getErrorTemplatePage() {
		return this.errorTemplatePage;
	}

	private void initializeTemplates( ) throws ServletException {
		try {
			// All three pages share one new factory; replacing it also replaces every page built
			// from it.
			this.templateEngineFactory = new TemplateEngineFactory();
			indexTemplatePage = new IndexTemplatePage(
					getTemplateEngineFactory(), 
					getRestClientFactory(), executorService );
			loginTemplatePage = new LoginTemplatePage(
					getTemplateEngineFactory(), 
					getRestClientFactory(), executorService );
			errorTemplatePage = new ErrorTemplatePage( 
					getTemplateEngineFactory(),
					getRestClientFactory(), executorService );
			// Each init parses its template; any failure aborts servlet initialisation as a
			// ServletException.
			getIndexTemplatePage().init();
			getLoginTemplatePage().init();
			getErrorTemplatePage().init();
		} catch ( Exception e ) {
			throw new ServletException( "Failed to create template pages", e );
		}
	}

	/**
	 * This uses the existence of parameters and the return status from 
	 * the checkPassportValidity method to determine which HTML content 
	 * template to show to the browser/user
	 * 
	 * @param request
	 * @param response 
	 * @return the template page to show
	 */
	private BaseTemplatePage resolveTemplateToShow( final HttpServletRequest request, 
			final HttpServletResponse response ) throws ServletException, IOException { 
		
		int passportStatus = getPassportValidator().checkPassportValidity( request, response );
		BaseTemplatePage templatePage = null;
		
		// -1, 0 and 401 mean no usable session. 1 means logged in. Any other value becomes a
		// TemplateException, which doGet shows as the error page.
		switch (passportStatus ) {
		case PassportValidator.PASSPORT_EXPIRED:
		case PassportValidator.PASSPORT_EMPTY:
		case HttpServletResponse.SC_UNAUTHORIZED:
			// no valid session: show the login page
			templatePage = getLoginTemplatePage();
			break;
		case PassportValidator.PASSPORT_OK:
			// logged in
			if ( request.getParameter( PARAM_LEGACY_LOGIN ) != null ||
					request.getParameter( PARAM_CAM_NAMESPACE ) != null ){
				templatePage = getLoginTemplatePage();  // e.g. on Login page:  User clicks Legacy Login.  Or, User back-buttons from legacy login to non-legacy page.
			} else {
				templatePage = getIndexTemplatePage(); // regular home page
			}
			break;
		default:
			String errorMessage = new Message( BiServiceError.INVALID_PASSPORT_CHECK_RESPONSE).getMessage();
			throw new TemplateException(errorMessage, new RuntimeException( 
					"Unsupported response status when checking passport: " + passportStatus));
		}

		return templatePage;
	}
	

}
