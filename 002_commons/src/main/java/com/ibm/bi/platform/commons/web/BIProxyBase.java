/*
 * Relays a request either to a remote endpoint over HTTP or to another web context in the same
 * container. remote builds the target URL from the endpoint, a root-path request attribute and the
 * URI after "/proxy". It copies the request headers into a RESTClientConfig, adds X-CA headers,
 * and sends the request by its method. respond then copies the status, headers and body back to
 * the caller. On failure it sends 408, 503 or 500 with a message, but only if the response is not
 * yet committed. All subclasses share one static RESTClientFactory, which is created lazily unless
 * setRESTClientFactory supplies one. local strips everything up to "/proxy/<context>" and forwards
 * inside the container, answering 503 when the context is missing or the forward fails.
 */
package com.ibm.bi.platform.commons.web;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.platform.commons.web.filters.BISecurityFilter;
import com.ibm.bi.platform.commons.web.filters.MessageKeys;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;
import com.netflix.config.DynamicStringProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class to proxy remote or local resources.
 */
public abstract class BIProxyBase {

  private static final Logger LOGGER = LoggerFactory.getLogger(BIProxyBase.class);

  /**
   * This request attribute holds a root path; the part before "/bi/v1" is placed between the
   * endpoint and the request URI.
   */
  private final static String ROOT_PATH = "BIServiceProxy.rootPath";
  
  /**
   * Shared by every subclass and instance, so setRESTClientFactory replaces it for all of them.
   */
  private static RESTClientFactory clientFactory = null;

  private static final String BI_PROXY = "bi-proxy";
  
  /**
   * Dynamic properties are read on each call, so later config changes apply to later requests.
   */
  private static final DynamicStringProperty sdkDispatcher = ConfigurationPropertyFactory
      .getInstance().getStringProperty("sdk");
  private static final DynamicStringProperty gatewayURI = ConfigurationPropertyFactory
      .getInstance().getStringProperty("gateway");

  
  protected abstract Logger getLogger();

  /**
   * Used only to name the service in the error message sent to the client.
   */
  protected abstract String getTargetServiceName(HttpServletRequest request);

  protected void setRESTClientFactory(RESTClientFactory factory){
	  clientFactory = factory;
  }
  
  private RESTClientFactory getRESTClientFactory(){
	  // The class lock makes concurrent first calls create just one factory.
	  synchronized(BIProxyBase.class){
		  if(clientFactory == null){
			 clientFactory = makeFactory();
		  }
	  }
	  
	  return clientFactory;
  }
  
  private RESTClientFactory makeFactory(){
		RESTClientFactory factory = new RESTClientFactory();

		factory.shutdown();
		// Started under BI_PROXY, the same name that createProxyClientConfig gives each client
		// config.
		factory.startup(BI_PROXY, false);

		return factory;
  }
  
  /**
   * Proxy remote GET/PUT/POST/DELETE requests.
   * 
   * @param request
   * @param response
   * @param endPoint
   * @throws IOException
   */
  protected void remote(HttpServletRequest request, HttpServletResponse response, String endPoint)
      throws IOException {

    final String proxyUrl = buildProxyUrl(request, endPoint);

    RESTClientConfig proxyClientConfig = createProxyClientConfig(request);

    // createProxyClientConfig always sets Content-Type, so this header is present.
    String contentType = proxyClientConfig.getRequestHeader(
        "Content-Type").getValue();

    getLogger().debug("Proxying: {}", proxyUrl);

    try (final RESTClient client =  getRESTClientFactory().getClient(proxyClientConfig)) {
    	String trustedService = request.getParameter("trust");
		// only a caller that is trusted itself may name the service to trust
		if(StringUtils.isNotEmpty(trustedService) && BISecurityFilter.isRequestTrusted(request)){
			client.makeTrusted(trustedService);
		}
      // Matching is on the exact method name; any other method, such as PATCH, gets 405 and
      // returns before respond, and the client is still closed.
      switch (request.getMethod()) {
        case "GET": {
          client.getResource(proxyUrl);
          break;
        }
        case "PUT": {
          // The body is streamed straight from the servlet input; Content-Length was left out when
          // the headers were copied.
          client.updateResource(proxyUrl, contentType, -1, request.getInputStream());
          break;
        }
        case "POST": {

          client.createResource(proxyUrl, contentType, -1, request.getInputStream());
          break;
        }

        case "DELETE": {

          // DELETE is sent with no body.
          client.deleteResource(proxyUrl, null);
          break;
        }
        default: {
          response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
          return;
        }
      }

      respond(client, response);

    } catch (Exception e) {

      Throwable cause = e.getCause();
      String msg = e.getMessage();

      // Falls back to the cause's message when the exception itself has none.
      if (StringUtils.isEmpty(msg) && cause != null) {
        msg = cause.getMessage();
      }
      // If respond has already begun sending, no error status can be set, so the failure is only
      // logged.
      if(!response.isCommitted()) {
        String clientMsg = new Message(MessageKeys.PROXY_CONNECTION_FAILURE, getTargetServiceName(request)).toString();
        response.sendError(getStatus(e, cause), clientMsg);
      }

      // The log shows the URL without its query string, plus the forwarded-for header if the
      // caller sent one.
      Header forwardedFor = proxyClientConfig.getRequestHeader("X-BI-Forwarded-For");
      getLogger().error("Error sending request to {}, from '{}'. Reason: {}",
          StringUtils.substringBefore(proxyUrl, "?"),
          forwardedFor == null ? null : forwardedFor.getValue(), msg);
    }
  }

  /**
   * Gets the status code depending on the exception.  Timeouts will return 408
   * and connection failures will return a 503.
   */
  int getStatus(Exception e, Throwable cause) {

    // Only the exception and its direct cause are checked; a timeout wrapped more deeply gives
    // 500.
    if ((e instanceof InterruptedIOException) || (cause instanceof InterruptedIOException)) {
      return HttpServletResponse.SC_REQUEST_TIMEOUT;
    } else if ((e instanceof SocketException) || (cause instanceof SocketException)) {
      // Connection failures such as a refused connect are SocketExceptions and give 503.
      return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
    }

    return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
  }

  /**
   * Build the proxy URL using the endPoint and adding the target path.
   * 
   * @param request
   * @param endPoint
   * @return
   */
  String buildProxyUrl(HttpServletRequest request, String endPoint) {

    String rootPath = (String) request.getAttribute(ROOT_PATH);

    StringBuilder url = new StringBuilder(endPoint);

    url.append(StringUtils.isNotEmpty(rootPath) ? StringUtils.substringBefore(rootPath,
        "/bi/v1") : ""); // append rootPath

    final String requestURI = request.getRequestURI();

    // Uses the text after the first "/proxy"; a URI without it is appended whole.
    url.append(StringUtils.contains(requestURI, "/proxy") ? StringUtils.substringAfter(
        requestURI, "/proxy") : requestURI); // append requestURI

    url.append(HttpUtils.buildQueryString(request));

    return url.toString();
  }

  /**
   * Copy original headers, except the hopByHopHeaders and add proxy headers.
   * 
   * @param request
   * @return proxyClientConfig
   */
  RESTClientConfig createProxyClientConfig(HttpServletRequest request) {

    RESTClientConfig config = newConfig(BI_PROXY);
    Enumeration<String> names = request.getHeaderNames();

    if (names != null) {

      while (names.hasMoreElements()) {
        String name = names.nextElement();

        // Host is dropped because it names this server, not the target; Content-Length is dropped
        // because the body is streamed again.
        if (!HttpUtils.hopByHopHeaders.containsHeader(name)
            && !"Content-Length".equalsIgnoreCase(name)
            && !"Host".equalsIgnoreCase(name)) {
          Enumeration<String> values = request.getHeaders(name);

          // Each value of a header that has several values is passed to the config.
          while (values.hasMoreElements()) {
            config.setRequestHeader(name, values.nextElement());
          }
        }
      }

    }

    config.setRequestHeader("X-CA-Proxy", "1"); // set proxy header
    config.setRequestHeader("X-CA-Server", HttpUtils.getServerName());
    // Reduced to scheme, host and port of the configured URLs.
    config.setRequestHeader("X-CA-SDKSERVER", getSchemeHostPort(getConfigSdkDispatcher()));
    config.setRequestHeader("X-CA-Gateway", getSchemeHostPort(getConfigGatewayURI()));

    // The default keeps remote from finding no Content-Type.
    if (config.getRequestHeader("Content-Type") == null) {
      config.setRequestHeader("Content-Type", "application/octet-stream");
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("config headers: {}", config.getRequestHeaders());
    }

    return config;
  }

  String getSchemeHostPort(String url) {
    try {

      URI uri = new URI(url);

      return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    } catch (URISyntaxException e) {
      getLogger().error("invalid url: {}", url);
    }

    // Reached only when the URL cannot be parsed.
    return HttpUtils.getServerName();
  }

  /**
   * Create a new RestClientConfig using context as the configName.
   * 
   * @param context
   * @return restClientConfig
   */
  RESTClientConfig newConfig(String context) {
    // Being package-private, this can be overridden by code in the same package to supply a
    // different config.
    return new RESTClientConfig(context);
  }

  String getConfigGatewayURI() {
    return gatewayURI.get();
  }

  String getConfigSdkDispatcher() {
    return sdkDispatcher.get();
  }

  /**
   * Copy response headers and body to HttpServletResponse.
   * 
   * @param client
   * @param response
   * @throws IOException
   */
  void respond(RESTClient client, HttpServletResponse response) throws IOException {

    // The status is set before the headers and the body, since writing the body can commit the
    // response.
    response.setStatus(client.getResponseCode());
    HttpUtils.copyResponseHeaders(client, response);

    // set the inputStream to response.output
    InputStream in = client.getResponseStream();
    // A null stream means there is no body, so only the status and headers are sent.
    if (in != null) {
      IOUtils.copy(in, response.getOutputStream());
    }
  }

  /**
   * Forward local requests to target path using servlet forward().
   * 
   * @param request
   * @param response
   * @param context
   * @throws IOException
   */
  protected void local(HttpServletRequest request, HttpServletResponse response, String context)
      throws IOException {

    // Removes everything up to and including "/proxy/<context>"; the URI "/a/proxy/svc/x/y" with
    // context "svc" becomes "/x/y" plus the query string, and the context is read as part of a
    // regex.
    final String forwardUrl = new StringBuilder(request.getRequestURI().replaceAll(
        ".*/proxy/" + context, "")).append(HttpUtils.buildQueryString(request)).toString();

    getLogger().debug("Fowarding: [{}] {}", context, forwardUrl);

    final ServletContext sourceContext = request.getServletContext();
    // The result is null when no web app is at "/context" or when the container does not allow
    // access to another context, and both cases lead to 503.
    final ServletContext targetContext = sourceContext.getContext("/" + context);

    if (targetContext != null) {
      RequestDispatcher rq = targetContext.getRequestDispatcher(forwardUrl);
      try {
        rq.forward(request, response);
      } catch (ServletException e) {
        getLogger().error("Error forwarding request to [{}] {}", context, forwardUrl, e);
        // Only a ServletException becomes 503 here; an IOException from forward goes up to the
        // caller.
        response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      }
    } else {

      response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
    }
  }
}
