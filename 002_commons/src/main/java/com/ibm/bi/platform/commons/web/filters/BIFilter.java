package com.ibm.bi.platform.commons.web.filters;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.logging.glug.support.BITransactionHeader;
import com.ibm.bi.logging.glug.support.LoggingHint;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.ibm.bi.platform.commons.http.util.LocalAddresses;
import com.ibm.bi.platform.commons.web.APIResponseWrapper;
import com.ibm.bi.platform.commons.web.BIRequestWrapper;
import com.ibm.bi.platform.commons.web.BIResponseWrapper;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.netflix.config.DynamicStringProperty;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.HeaderElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * HttpServlet filter that will wrap Requests in a {@link BIRequestWrapper}.
 * * Sets an attribute for the original url path before it was re-written
 */
public class BIFilter implements Filter
{
	private static final Logger LOGGER = LoggerFactory.getLogger(BIFilter.class);
	/** This header specifies the original path for use when generating links to addtional resources */
	public static final String XBIPATH = "X-BI-PATH";
	/** Attribute of the Http/Servlet Request that holds the url of the resource that was requested before the dispatcher rewrote the Url.*/
	public static final String XORIGURI = "X-Original-URI";
	/** Attribute for specifying the hostname that is used when calculating self links.  It is based of the local address of this machine. */
	public static final String SERVER = "CA-SERVER";
	/** Dynamic property specifying the expected value of {@value #XBIPATH} header.  */
	private static DynamicStringProperty configPath = ConfigurationPropertyFactory.getInstance().getStringProperty("BIFilter.XBIPATH", "");
	/** Flag indicating that the local dispatcher has been contacted successfully and is answering requests. */
	private boolean dispatcherReady = false;
	/** Controls whether api docs are enabled or not.  Evaluated during start up. */
	private boolean enableApiDocs = Boolean.getBoolean("api-docs");
	/**
	 * Read once at class load. When false, forwarding headers stop a request being marked internal
	 * and no proxy port is used for the ping.
	 */
	private static boolean caProxyEnabled = Boolean.getBoolean("ca-proxy-enabled");
	/**
	 * -1 means unset; any other value takes precedence over the X-CA-Proxy header.
	 */
	private static int caProxyPort = Integer.getInteger("ca-proxy-port", -1);
	
	/** 
	 * Constructs a filter using the system configuration.  The singleton:  ConfigurationPropertyFactory.getInstance(); 
	 */
	public BIFilter()
	{
		//nothing to do until the filter is actually initialized.
	}

	/** 
	 * Constructs a filter using the provided configPath for looking up the Original uri. 
	 * @param configPath {@link DynamicStringProperty} representing the value of {@value #XBIPATH}
	 */
	public BIFilter(DynamicStringProperty configPath)
	{
		// The property is static, so this replaces it for every BIFilter instance.
		BIFilter.configPath = configPath;
	}
	
	public void destroy()
	{
	}

	/**
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		long startTime_ = 0;
		long endTime_ = 0;
		startTime_ = System.currentTimeMillis();

		// Runs on every request, including those rejected below while the dispatcher is not ready.
		setRequestAttributes((HttpServletRequest)request);
		String pathInfo = ((HttpServletRequest)request).getPathInfo();
		
		BIRequestWrapper req = new BIRequestWrapper((HttpServletRequest)request);
		// A null pathInfo gives a BIResponseWrapper, since StringUtils.contains returns false for
		// null.
		BIResponseWrapper resp = 
				StringUtils.contains(pathInfo, "/api/") ? 
						new APIResponseWrapper(req, (HttpServletResponse)response) : 
						new BIResponseWrapper(req, (HttpServletResponse)response);

		// pingLocalDispatcher requests the rewrite-config URL while holding this filter's lock, so
		// such requests skip the check instead of waiting on that lock.
		if (dispatcherReady || req.getRequestURI().contains("rewrite-config"))
		{
			//intentionally blank
		}
		else
		{
			// Only one request at a time pings; requests waiting here find dispatcherReady set and
			// pass straight through.
			synchronized (this)
			{
				if (!pingLocalDispatcher(req, resp))
				{
					// The chain is not called; the response holds the 503 status, with the message
					// unless the ping failed with an IOException.
					return;
				}
			}
		}
		
		// Set attribute if request belongs to api namespace
		if (StringUtils.isNotEmpty(pathInfo) && pathInfo.startsWith("/v1")) {
			setIsInternalRequestAttribute(req);
		}
		
		try {
			// Cleared before and after so MDC entries from another request on the same thread
			// never appear in this request's logs.
			MDC.clear();
			addTransactionHeaderToMDC(req);
			chain.doFilter(req, resp);
		} finally {
			MDC.clear();
		}
		
		// Reached only when the chain returns normally; an exception skips the timing log.
		endTime_ = System.currentTimeMillis();
		if (LOGGER.isTraceEnabled())
		{
			logPerf(startTime_, endTime_, req, (HttpServletResponse)response);
		}
	}
	
	private void addTransactionHeaderToMDC(BIRequestWrapper req) {
		BITransactionHeader header = req.getTransactionHeader();
		for(HeaderElement element: header.getElements()) {
			MDC.put(element.getName(),element.getValue());
		}
	}
	
	private void logPerf(long startTime_,long endTime_,BIRequestWrapper request, HttpServletResponse response) {
		BITransactionHeader transactionHeader = request.getTransactionHeader();
		String method = request.getMethod();
		String soapAction = request.getHeader("SOAPAction");
		if(soapAction != null) {
			if(soapAction.contains("norbevia/")) {
				soapAction = soapAction.substring(soapAction.indexOf("norbevia/")+"norbevia/".length());
			}
		} else {
			soapAction = "null";
		}
		String uri = request.getPathInfo();
		String qs = request.getQueryString();
		if(null != qs)uri += "?"+qs; 
		// Fields: transaction, method, path with query, start ms, end ms, elapsed ms, SOAP action,
		// status.
		LOGGER.trace("{},{},\"{}\",{},{},{},\"{}\",{}", 
				transactionHeader.getValue(),
				method, 
				uri, 
				startTime_,
				endTime_,
				endTime_-startTime_,
				soapAction,
				response.getStatus()
				);
	}
	
	void setRequestAttributes(HttpServletRequest request) {
		
		request.setAttribute(XORIGURI, this.getOriginalURI(request));
		if (this.enableApiDocs)
		{
			request.setAttribute("api-docs", 1);
		}
		request.setAttribute(SERVER, HttpUtils.getDefaultAddress());
	}
	
	void setIsInternalRequestAttribute(HttpServletRequest request) {
		// An "Internal" attribute that is already set is never changed.
		if (request.getAttribute("Internal") == null) {
			
			String remoteAddr = request.getRemoteAddr();
			if (remoteAddr == null || !LocalAddresses.isLocal(remoteAddr))
			{
				return;
			}
			
			// With the CA proxy off, any forwarding header disqualifies the request even when the
			// remote address is local.
			if (!caProxyEnabled && isProxiedRequest(request))
			{	
				return;
			}
			
			request.setAttribute("Internal", "true");
		}
	}
	
	/**
	 * Order: X-BI-PATH header, then the BIFilter.XBIPATH property, then the X-BI-PATH system
	 * property, then the context path plus "/v1", e.g. "/bi/v1" for context "/bi". Only an empty
	 * or null value counts as unset; whitespace is used as given.
	 */
	private Object getOriginalURI(HttpServletRequest request)
	{
		String origURI = null;
		
		// If the header has a value, return that
		String xBIPath = request.getHeader(XBIPATH);
		if (!StringUtils.isEmpty(xBIPath))
		{
			origURI = xBIPath;
		}
		else
		{
			// If we have a configuration value, return that
			String sConfigPath = configPath.get();
			if (!StringUtils.isEmpty(sConfigPath))
			{
				origURI = sConfigPath;
			}
			else
			{
				// If we have a property value, return that
				String propPath = System.getProperty(XBIPATH);
				if (!StringUtils.isEmpty(propPath))
				{
					origURI = propPath;
				}
			}
		}
		
		// If all else fails, calculate a path from the context and "/v1"
		if(origURI == null) {
			origURI = request.getContextPath() + "/v1";
		}
		return origURI;  
	}
	
	/**
	 * Ping the local dispatcher to determine if we can send requests yet.
	 * @param req {@link HttpServletRequest} that is you can get the uri and port from.  Used also with {@code resp}
	 * @param resp {@link HttpServletResponse} response to use to send back 
	 * @return {@code true} if the service is ready to be processed, {@code false} if the requests should wait.
	 */
	boolean pingLocalDispatcher(HttpServletRequest req, HttpServletResponse resp)
	{
		if (!dispatcherReady)
		{
			// Ping the dispatcher; answer 503 while it is not ready
			try 
			(
				RESTClient client = RESTClientFactory.getInstance().getClient(req);
			)
			{
				
				String pingUrl = getPingURL(req);
				
				int status = client.getResource(pingUrl);
				// Any status other than 200 sends a 503 and leaves dispatcherReady false, so the
				// next request pings again.
				if (status == HttpServletResponse.SC_OK)
				{
					// The status of this call is ignored; readiness rests on the ping alone.
					client.getResource(getConfigUrl(req));
					LoggingHint.thatReadyToProcessRequests();
					dispatcherReady = true;
					return true;
				}
				resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				resp.getWriter().write(MessageKeys.DISPATCHER_NOTREADY.buildMessage().getLocalizedMessage());
				LOGGER.debug("Dispatcher not ready. Request URI: {}", req.getRequestURI());
				return false;
			} 
			catch (IOException e)
			{
				// Sets the 503 status without writing a body.
				resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				LOGGER.debug("Dispatcher not ready. Request URI: {}", req.getRequestURI(), e);
				return false;
			} 
		}
		
		return true;
	}
	
	String getRealLocalName(HttpServletRequest request)
	{
		String localName = request.getLocalName();
		// IPv6 addresses must be bracketed in URLs
		if (StringUtils.contains(localName, ":")) localName = "["+ localName + "]"; 
		return localName;
	}
	
	String getPingURL(HttpServletRequest request) {
		int proxyPort = extractProxyPort(request);
		// The ping uses the proxy port when one is found; getConfigUrl always uses the local port.
		int port = proxyPort > 0 ? proxyPort : request.getLocalPort();
		return String.format(
			"%s://%s:%d/p2pd/servlet/ping",
			request.getScheme(),
			getRealLocalName(request),
			port
		);
	}
	
	String getConfigUrl(HttpServletRequest request) {
		return String.format(
			"%s://%s:%d/bi/%s",
			request.getScheme(),
			getRealLocalName(request),
			request.getLocalPort(),
			"rewrite-config"
		);
	}
	/**
	 * Initializes the filter
	 * @param fConfig filter configuration
	 */
	public void init(FilterConfig fConfig) throws ServletException
	{
		String cp = fConfig.getServletContext().getContextPath();
		// A context path "/bi" becomes "bi"; the root context (empty path) passes null.
		RESTClientFactory.getInstance().startup(StringUtils.isNotEmpty(cp) ? cp.substring(1) : null);
		LOGGER.info("BIFilter initialized.");
	}
	
	boolean isProxiedRequest(HttpServletRequest request) {
		return 
			request.getHeader("Forwarded") != null
			||
			request.getHeader("X-Forwarded-For") != null
			||
			request.getHeader("X-BI-Forwarded-For") != null;
	}
	
	/**
	 * Determines the port as specified in the X-CA-Proxy header.
	 * 
	 * @param req must be an instance of {@link HttpServletRequest}
	 * @return parsed port,  or -1. 
	 */
	static int extractProxyPort(ServletRequest req) {
		if (!caProxyEnabled) {
			return -1;
		}
		
		if (caProxyPort != -1) {
			LOGGER.debug("ca proxy port set to {} by system property", caProxyPort);
			return caProxyPort;
		}
		
		String caProxy = ((HttpServletRequest)req).getHeader("X-CA-Proxy");
		
		if (StringUtils.isEmpty(caProxy)) {
			LOGGER.debug("did not receive X-CA-Proxy header!");
			return -1;
		}
		
		int colon = caProxy.indexOf(':');
		
		// No colon, or a trailing colon as in "host:", gives -1; "host:8443" gives 8443, and a
		// non-numeric port gives -1 through toInt.
		if (colon == -1 || colon == caProxy.length() - 1) {
			return -1;
		}
		
		int proxyPort = NumberUtils.toInt(caProxy.substring(colon + 1), -1);
		
		LOGGER.error("detected port {} from X-CA-Proxy header", proxyPort);
		
		return proxyPort;
	}
}
