package com.ibm.bi.platform.commons.web.filters;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.platform.commons.http.util.LocalAddresses;
import com.ibm.bi.platform.commons.web.BIProxyBase;
import com.netflix.config.DynamicStringProperty;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BIProxy forwards requests to the 'active' CM installation, or processes
 * them locally when the active CM is on this installation.
 */
public class BIProxy extends BIProxyBase implements Filter {

	private static Logger LOGGER = LoggerFactory.getLogger(BIProxy.class);
	private static final String LOCAL = "__LOCAL__";
	private static final String UNKNOWN = "__UNKNOWN__";
	private URI cmUri;
	private String activeCMEndpoint;

	synchronized void updateCMUrl(String cmUrl) {
		cmUri = null;
		activeCMEndpoint = null;
		if (StringUtils.isBlank(cmUrl)) {
			LOGGER.warn("active CM is unknown");
			return;
		}
		try {
			if (cmUrl.contains("/p2pd")) {
				LOGGER.debug("processing update to CM URL: {}", cmUrl);
				cmUri = new URI(cmUrl);
				activeCMEndpoint = StringUtils.substringBefore(cmUrl, "/p2pd");
			} else {
				LOGGER.error("CM URL not recognized (expected http[s]://server[:port]/p2pd/servlet): {}", cmUrl);
			}

		} catch (URISyntaxException e) {
			LOGGER.error("URL invalid.", e);
		}
	}

	/**
	 * init BIProxy
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		final DynamicStringProperty cmProp = ConfigurationPropertyFactory.getInstance().getStringProperty("contentManager");
		String cmUrl = cmProp.get();

		LOGGER.debug("initializing BIProxy for url {}", cmUrl);
		updateCMUrl(cmUrl);
		cmProp.addCallback(new Runnable() {
			@Override
			public void run() {
				updateCMUrl(cmProp.get());
			}
		});
		LOGGER.info("BIProxy initialized.");
	}

	/*
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		String cmEndpoint = getCMEndpoint(servletRequest);

		if (isEndpointUnknown(cmEndpoint)) {
			// send 503 if we don't know where the active cm is
			LOGGER.error("active CM is unknown, fail the request");
			((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
					"active CM is unknown");
			return;
		}

		if (isLocalEndpoint(cmEndpoint)) {
			LOGGER.trace("process request for {} locally", request.getRequestURI());
			filterChain.doFilter(servletRequest, servletResponse);
		} else {
			LOGGER.trace("forward request for {} to CM install {}", request.getRequestURI(), cmEndpoint);
			remote(request, (HttpServletResponse) servletResponse, cmEndpoint);
		}
	}

	/*
	 * Determine the CM endpoint for routing purposes
	 */
	private synchronized String getCMEndpoint(ServletRequest req) {

		// if we don't know what the active CM is, we return UNKNOWN
		if (cmUri == null) {
			return UNKNOWN;
		}

		// ok we know what the active CM installation is, determine whether it's
		// the local one or a remote one

		try {
			// for this to work, CM servers must be configured per local
			// installation to be on a local address
			return isLocalCM(req) ? LOCAL : activeCMEndpoint;
		} catch (UnknownHostException e) {
			LOGGER.error("CM host is unknown.", e);
			return UNKNOWN;
		}

	}

	private boolean isLocalCM(ServletRequest req) throws UnknownHostException {
		// if the endpoint is not local, it is a remote endpoint
		if (!LocalAddresses.isLocal(InetAddress.getByName(cmUri.getHost()).getHostAddress())) {
			return false;
		}

		if (cmUri.getPort() == req.getLocalPort()) {
			// the CM port matches the port this request came in on
			return true;
		} else if (cmUri.getPort() == BIFilter.extractProxyPort(req)) {
			LOGGER.trace("isLocalCM returns true because proxy port matches");
			return true;
		}

		return false;
	}

	/*
	 * check if the endpoint is local
	 */
	private boolean isLocalEndpoint(String endpoint) {
		return LOCAL.equals(endpoint);
	}

	/*
	 * check if the active CM is unknown
	 */
	private boolean isEndpointUnknown(String endpoint) {
		return UNKNOWN.equals(endpoint);
	}

	/*
	 * 
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
		// do nothing
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	@Override
	protected String getTargetServiceName(HttpServletRequest request) {
		return request.getRequestURI().replaceAll(".*/proxy", "");
	}

	URI getCmUri() {
		return cmUri;
	}

	String getActiveCMEndpoint() {
		return activeCMEndpoint;
	}

}
