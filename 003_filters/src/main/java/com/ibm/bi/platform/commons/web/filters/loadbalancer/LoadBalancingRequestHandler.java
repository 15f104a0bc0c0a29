package com.ibm.bi.platform.commons.web.filters.loadbalancer;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.http.BIHttpClientPool;
import com.ibm.bi.platform.commons.http.util.HttpUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Enumeration;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards one servlet request to a server picked from the ServerList and copies the reply back.
 * setAsyncContext must be called before run, because run reads the request and completes the
 * context.
 */
public class LoadBalancingRequestHandler implements Runnable {
	private static final String BI_V1 = "/bi/v1"; //$NON-NLS-1$
	
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadBalancingRequestHandler.class);
    
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected AsyncContext context;
    private ServerList serverList;
	private BIHttpClientPool clientPool;
	private Server server;
	/** The request body, read once so that a retry on another server sends it again */
	private HttpEntity entity;
	
    public LoadBalancingRequestHandler(ServerList serverList, BIHttpClientPool clientPool) {
    	this.serverList = serverList;
    	this.clientPool = clientPool;
    }
    
	/** Creates a handler bound to the given request, without an async context */
	protected LoadBalancingRequestHandler(ServerList serverList, BIHttpClientPool clientPool, HttpServletRequest request) {
		this(serverList, clientPool);
		this.request = request;
	}
	
	public void setAsyncContext(AsyncContext context) {
		this.request = (HttpServletRequest) context.getRequest();
        this.response = (HttpServletResponse) context.getResponse();
        this.context = context;
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		if(LOGGER.isTraceEnabled())
			LOGGER.trace("Start : {}, {}",requestId(),start);
		int statusCode = HttpServletResponse.SC_GONE;
		// The server list report is answered by this node itself and is never forwarded.
		if ("/v1/serverlist".equals(request.getPathInfo())) //$NON-NLS-1$
			statusCode = report();
		else
			statusCode = serviceRequest();
		if(LOGGER.isTraceEnabled())
			LOGGER.trace("{} {} {} {}",requestId(),getURL(server,request),statusCode,System.currentTimeMillis()-start);
		response.setStatus(statusCode);
		context.complete();

	}

	/**
	 * Keeps asking the list for a server while forwarding fails with an I/O error. The loop ends
	 * on a null server (503), a RoutingException (400) or a reply from a server, 410 included.
	 */
	protected int serviceRequest() {
		int status = HttpServletResponse.SC_GONE;
		boolean tryAgain = true;
		try {
			while(tryAgain) {	// This essentially means tryAgain only gets set when we haven't gotten a definitive answer from a
							// server.
				this.server = serverList.getServer(request);
				if(this.server == null) {
					return setStatusUnavailable();
				}
				status = forwardRequest(this.server);
				// forwardRequest returns 410 after an I/O failure, which marks the server dead, and
				// also when the backend itself answers 410, which is passed back.
				tryAgain = status == HttpServletResponse.SC_GONE && !this.server.isAlive();
			}
		} catch (RoutingException e) {
			// The request could not be routed.  Not much choice but to send back an error.
			status = HttpServletResponse.SC_BAD_REQUEST;
		}
		return status;
	}

	/**
	 * Writes a JSON body holding the localized no-server message. A write failure is ignored and
	 * 503 is still returned.
	 */
	protected int setStatusUnavailable() {
		int statusCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
		String msgNoServer = LoadBalancerMessageKeys.NO_SERVER.buildMessage().getLocalizedMessage();
		try {
			String msgJson = String.format("{\"msg\":\"%s\"}",msgNoServer); //$NON-NLS-1$
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			this.response.getWriter().write(msgJson);
		} catch (IOException e) {
		}
		LOGGER.error(msgNoServer);
		return statusCode;
	}
	
	/**
	 * Any 5xx reply marks the server not alive and is reported as 503, which ends the retry loop.
	 * Only 410 counts as a failure in the server's statistics; every other status, the mapped 503
	 * included, counts as a success.
	 */
	protected int forwardRequest(Server server) {
		int statusCode = HttpServletResponse.SC_OK;
		HttpResponse proxyResponse = null;

		try {
			HttpHost host = new HttpHost(server.getServer(),server.getPort(),server.getScheme()); 
			proxyResponse = sendProxyRequest(host);
			statusCode = proxyResponse.getStatusLine().getStatusCode();
			this.copyResponseHeaders(proxyResponse, this.request, this.response);
			if(statusCode >= HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
				server.setAlive(false);
				this.response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				this.copyResponseEntity(proxyResponse, this.response);
				statusCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
				LOGGER.error("{} failed with {}",server.toString(),statusCode); //$NON-NLS-1$
			} else if (statusCode == HttpServletResponse.SC_NOT_MODIFIED) {
				this.response.setStatus(statusCode);
				this.response.setIntHeader(HttpHeaders.CONTENT_LENGTH, 0);
			} else {
				this.response.setStatus(statusCode);
				this.copyResponseEntity(proxyResponse, this.response);
			}
		} catch (IOException error) {
			// A connect or read failure marks the server dead and returns 410, so serviceRequest
			// tries another server.
			server.setAlive(false);
			statusCode = HttpServletResponse.SC_GONE;
			// We should wave a 410 (HttpServletResponse.SC_GONE), which signals the calling service to please try again
			this.response.setStatus(statusCode);
			LOGGER.error("{} failed with {}",server.toString(),error.getMessage()); //$NON-NLS-1$
		} finally {
			if(proxyResponse != null) {
				try {
					// Consuming the entity lets the pooled client reuse the connection.
					EntityUtils.consume(proxyResponse.getEntity());
				} catch (IOException e) {}
			}
			if(statusCode != HttpServletResponse.SC_GONE)
				server.success();
			else
				server.failure();
		}
		return statusCode;
	}
	
	protected HttpResponse sendProxyRequest(HttpHost host) throws IOException {
		// The entity request is built first so that the copied headers and the load balancer
		// headers land on it. Content-Length is not copied because the entity carries the length.
		HttpRequest proxyRequest = createProxyRequestWithEntity(this.request);
		copyRequestHeaders(this.request, proxyRequest);
		setAdditionalHeaders(proxyRequest);
		return this.sendRequest(host, proxyRequest);
	}
	
	private static String getURL(Server server, HttpServletRequest request){
		StringBuilder sb = new StringBuilder();
		if(server != null)
			sb.append(server.toString());
		return sb.append("/bi").append(request.getPathInfo()).toString(); //$NON-NLS-1$
	}

	public int report() {
		// The report is given only when the system property show-server-list is "true"; otherwise
		// the answer is 403 with no body. A bad local server name only leaves out thisServer.
		if(Boolean.getBoolean("show-server-list")) { //$NON-NLS-1$
			response.setContentType("application/json"); //$NON-NLS-1$
			JsonObject report = new JsonObject();
			try {
				Server me = new Server(HttpUtils.getServerName());
				report.set("thisServer",me.getJsonStatistics()); //$NON-NLS-1$
			} catch (MalformedURLException mue) {
			}
			JsonArray list = new JsonArray();
			serverList.getList().forEach(s->list.add(s.getJsonStatistics()));
			report.set("serverList",list); //$NON-NLS-1$
			try {
				response.getWriter().write(report.toString());
			} catch (IOException e) {
				LOGGER.debug("Failed to return server list report: {}",e.getMessage()); //$NON-NLS-1$
			}
			return HttpServletResponse.SC_OK;
		} else
			return HttpServletResponse.SC_FORBIDDEN;
	}

	protected HttpResponse sendRequest(HttpHost host, HttpRequest request) throws IOException {
		long remoteStart = System.currentTimeMillis();
		CloseableHttpResponse response = clientPool.getClient().execute(host,request);
		if(LOGGER.isDebugEnabled()){
			String requestLine = request.getRequestLine().getUri();
			// The query string is cut off before logging.
			LOGGER.debug("{} remote call to {} {} {}",requestId(),host.toURI() + ( requestLine.contains("?") ? 
					requestLine.substring(0,requestLine.indexOf("?")) : requestLine),
					response.getStatusLine().getStatusCode(),System.currentTimeMillis() - remoteStart); //$NON-NLS-1$
		}
		return response;
	}

	protected void copyResponseEntity(HttpResponse proxyResponse, HttpServletResponse servletResponse) throws IOException {
		HttpEntity entity = proxyResponse.getEntity();
		if (entity != null) {
			OutputStream servletOutputStream = servletResponse.getOutputStream();
			try {
				entity.writeTo(servletOutputStream);
			} catch (IOException e) {
				// The reply has begun to reach the client, who may have left: the server is not
				// marked dead and the request is not sent again.
				LOGGER.debug("{} failed to copy the reply: {}",requestId(),e.getMessage()); //$NON-NLS-1$
			}
		}
	}

	/**
	 * The servlet path is dropped and the path is always rooted at /bi. For example, pathInfo
	 * "/v1/x" with query "a=1" gives "/bi/v1/x?a=1", with the path encoded.
	 */
	protected static String getForwardURI(HttpServletRequest req) {
		StringBuilder sb = new StringBuilder();
		String pathInfo = req.getPathInfo();	// Exclude the servlet path from what gets forwarded
		sb.append("/bi");	//$NON-NLS-1$
		if(StringUtils.isNotEmpty(pathInfo))
			sb.append(HttpUtils.encodePathInfo(pathInfo));
		String qs = req.getQueryString();
		if(StringUtils.isNotEmpty(qs))
			sb.append("?").append(qs); //$NON-NLS-1$
		return sb.toString();
	}

	private HttpRequest createProxyRequestWithEntity(final HttpServletRequest request) throws IOException {
		String method = request.getMethod();
		HttpEntityEnclosingRequest eProxyRequest = new BasicHttpEntityEnclosingRequest(
				method, getForwardURI(request));

		// GET is sent without a body. Every other method sends the client input, read into memory
		// at the first attempt so that every attempt sends all of it.
		if (!"GET".equalsIgnoreCase(method)) { //$NON-NLS-1$
			if (this.entity == null)
				this.entity = new BufferedHttpEntity(new InputStreamEntity(request.getInputStream(), request.getContentLength()));
			eProxyRequest.setEntity(this.entity);
		}
		return eProxyRequest;
	}

	protected void copyRequestHeaders(HttpServletRequest servletRequest, HttpRequest proxyRequest) {
		@SuppressWarnings("unchecked")
		Enumeration<String> enumerationOfHeaderNames = servletRequest.getHeaderNames();
		while (enumerationOfHeaderNames.hasMoreElements()) {
			String headerName = enumerationOfHeaderNames.nextElement();
			copyRequestHeader(servletRequest, proxyRequest, headerName);
		}
	}

	protected void copyRequestHeader(HttpServletRequest servletRequest, HttpRequest proxyRequest, String headerName) {
		if (headerName.equalsIgnoreCase(HttpHeaders.CONTENT_LENGTH))
			return;

		// Hop-by-hop headers belong to the client connection only and are not passed on.
		if (HttpUtils.hopByHopHeaders.containsHeader(headerName))
			return;

		Enumeration<String> headers = servletRequest.getHeaders(headerName);
		while (headers.hasMoreElements()) { 
			String headerValue = headers.nextElement();
			proxyRequest.addHeader(headerName, headerValue);
		}

	}

	private void setAdditionalHeaders(HttpRequest proxyRequest) {
		// X-CA-LB is added next to any copy the client sent. setHeader replaces any X-CA-RequestID
		// the client sent.
		proxyRequest.addHeader("X-CA-LB", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		proxyRequest.setHeader("X-CA-RequestID", Long.toString(requestId())); //$NON-NLS-1$
	}
	
	protected void copyResponseHeaders(HttpResponse proxyResponse, HttpServletRequest servletRequest,
			HttpServletResponse servletResponse) {
		for (Header header : proxyResponse.getAllHeaders()) {
			copyResponseHeader(servletRequest, servletResponse, header);
		}
	}

	// Copy proxied response header back to the servlet client's response
	// with some special processing for redirects.
	private void copyResponseHeader(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			Header header) {
		String headerName = header.getName();
		if (HttpUtils.hopByHopHeaders.containsHeader(headerName))
			return;
		String headerValue = header.getValue();
		if ("Location".equalsIgnoreCase(headerName)) { //$NON-NLS-1$
			servletResponse.addHeader(headerName, fixLocation(headerValue));
		} else {
			servletResponse.addHeader(headerName, headerValue);
		}
	}

	String fixLocation(String locationValue) {
		// Absolute locations are rewritten relative to the BI path seen by the client
		if(locationValue.startsWith("http")) { //$NON-NLS-1$
			String biPath = request.getHeader("X-BI-Path");
			String location = locationValue.replaceAll("https?://([^/]+)/","/"); //$NON-NLS-1$ //$NON-NLS-2$
			if(StringUtils.isNotEmpty(biPath)) {
				if(biPath.contains(BI_V1))
					biPath = biPath.substring(0, biPath.lastIndexOf(BI_V1));
			} else
				biPath = "";
			locationValue = biPath + location;
		}
		return locationValue;
	}
	
	private long requestId() {
		// The reqId attribute must already hold a Long, or the unboxing throws.
		return (long) this.request.getAttribute("reqId");
	}

}
