package com.ibm.bi.platform.commons.web;

import com.ibm.bi.platform.commons.http.util.HttpUtils;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxies requests to other BI services, locally or remotely.
 *
 */
public class BIServiceProxy extends BIProxyBase {

	private static final Logger LOGGER = LoggerFactory.getLogger(BIServiceProxy.class);
	private static final String CONTEXT = "BIServiceProxy.context";
	private LocalServiceRegistry registry = null;

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	@Override
	protected String getTargetServiceName(HttpServletRequest request) {
		return (String) request.getAttribute(CONTEXT);
	}

	/**
	 * Sets the local service registry.
	 *
	 * @param registry
	 */
	protected void setServiceRegistry(LocalServiceRegistry registry) {
		this.registry = registry;
	}

	/**
	 * Proxies the request with everything up to and including "/bi/v1" removed from the request URI.
	 *
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */

	public void proxyRequest2(final HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		proxyRequest(new HttpServletRequestWrapper(request) {

			@Override
			public String getRequestURI() {
				String uri = super.getRequestURI();
				if (StringUtils.contains(uri, "/bi/v1")) {
					return StringUtils.substringAfter(uri, "/bi/v1");
				}
				return uri;
			}

		}, response);
	}

	/**
	 * Passes the request to a remote endpoint if one is found, otherwise to the local service named by the context attribute, otherwise
	 * responds with 503.
	 */
	public void proxyRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String context = (String) request.getAttribute(CONTEXT);
		String endPoint = getEndpoint(context, request);
		if (StringUtils.isNotEmpty(endPoint)) {
			remote(request, response, endPoint);
		} else if (StringUtils.isNotEmpty(context)) {
			local(request, response, context);
		} else {
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
	}

	String getEndpoint(String context, HttpServletRequest request) {
		URL caEndpoint = HttpUtils.getCAEndpoint(request);
		if (caEndpoint != null) {
			return caEndpoint.toString();
		} else if (StringUtils.isNotEmpty(context)) {
			return registry.getServiceAddress(context);
		}
		return registry.getAddress(request.getPathInfo());
	}

	public void init(ServletConfig config) {
		registry = LocalServiceRegistry.getInstance();
	}
}
