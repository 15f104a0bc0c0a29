package com.ibm.bi.platform.commons.web;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.logging.glug.support.BITransactionHeader;
import com.ibm.bi.platform.commons.http.util.LocalAddresses;
import com.ibm.icu.util.Calendar;
import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicFloatProperty;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets cache, security and transaction response headers and handles authentication failures.
 */
public class BIResponseWrapper extends HttpServletResponseWrapper {
	private static final Logger LOGGER = LoggerFactory.getLogger( BIResponseWrapper.class );
	private static final int dayInSeconds = 24 * 60 * 60;
	private final BIRequestWrapper request;
	private static DynamicBooleanProperty caServerHeader = ConfigurationPropertyFactory.getInstance()
			.getBooleanProperty("CAServerHeader", false);
	private static DynamicFloatProperty staticExpires = ConfigurationPropertyFactory.getInstance()
			.getFloatProperty("BIResponseWrapper.staticExpiresDays", 0f);
	private static final String[] overrideHeaders = { "Expires", "Cache-Control" };

	public BIResponseWrapper(BIRequestWrapper request, HttpServletResponse response) {
		super(response);
		this.request = request;
		initialize();
	}

	protected static final HeaderGroup overrideResponseHeaders = new HeaderGroup();

	static {
		for (String key : overrideHeaders) {
			Header header = new BasicHeader(key, null);
			overrideResponseHeaders.addHeader(header);
		}
	}

	/**
	 * Stamp headers based on resource type
	 */
	protected void initialize() {
		if (isDynamicContent(request.getRequestURI())) {
			setDynamicCacheResponseHeaders();
		} else {
			setStaticCacheResponseHeaders();
		}
		setHTTPStrictTransportSecurityHeader();
		setCAServerHeader();
		setTransactionResponseHeader();
	}

	/**
	 * Add the transaction header with the root request ID to the response.
	 */
	void setTransactionResponseHeader() {
		BITransactionHeader trHeader = getTransactionHeader();
		if (trHeader != null) {
			setHeader(trHeader.getName(), trHeader.getRootID());
		}
	}

	/**
	 * Returns the transaction header of the request
	 *
	 * @return BITransactionHeader
	 */
	BITransactionHeader getTransactionHeader() {
		return request.getTransactionHeader();
	}

	private Pattern dynamicResourcePattern = Pattern.compile(".*((/v1/.*)|(bi(/)?$)|(.jsp$))");

	/**
	 * @param uri
	 * @return isDynamicContent
	 */
	boolean isDynamicContent(String uri) {
		return dynamicResourcePattern.matcher(uri).matches();
	}

	// stamp ajax calls and dynamic pages with no-cache
	private void setDynamicCacheResponseHeaders() {
		if ("GET".equals(request.getMethod())) {
			super.setHeader("Cache-Control", "must-revalidate");
		} else {
			super.setHeader("Cache-Control", "no-cache");
		}
		super.addDateHeader("Expires", 0);

	}

	// stamp all other resources with an expiration date
	private void setStaticCacheResponseHeaders() {
		if ("GET".equals(request.getMethod())) {
			super.setDateHeader("Expires", getStaticExpiresDate().getTime());
			super.setHeader("Cache-Control", "max-age="+getStaticExpiresSeconds());
		}
	}

	float getConfigDays() {
		return staticExpires.get();
	}

	private float getMultiplier() {
		float multiplier = getConfigDays();
		return multiplier <= 365 ? multiplier : 365;
	}

	private int getStaticExpiresSeconds() {
		return Math.round(dayInSeconds * getMultiplier());
	}

	private Date getStaticExpiresDate() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, getStaticExpiresSeconds());
		return cal.getTime();
	}

	private void setCAServerHeader() {
		if (caServerHeader.get() && getHeader("X-CA-Server") == null) {
			super.setHeader("X-CA-Server", LocalAddresses.getHostName() + ":" + request.getLocalPort());
		}
	}

	/**
	 * HTTP Strict Transport Security is an opt-in security enhancement that is specified by a web application through the use of a special response
	 * header.
	 *
	 * Once a supported browser receives this header, that browser will prevent any communications from being sent over HTTP to the specified
	 * domain and will instead send all communications over HTTPS. It also prevents HTTPS click through prompts on browsers.
	 */
	void setHTTPStrictTransportSecurityHeader() {
		if ("https".equalsIgnoreCase(request.getScheme())) {
			int maxAge = getHstsMaxAge();
			if (maxAge >= 0) {
				setHeader("Strict-Transport-Security", "max-age=" + Integer.toString(maxAge));
			}
		}
	}

	int getHstsMaxAge() {
		// a negative value disables the header
		return ConfigurationPropertyFactory.getInstance().getIntProperty("BIFilter.hstsMaxAge", -1).get();
	}

	static final Set<Integer> cacheableStatuses;
	static {
		cacheableStatuses = new HashSet<>(Arrays.asList(
				HttpServletResponse.SC_OK,
				HttpServletResponse.SC_NON_AUTHORITATIVE_INFORMATION,
				HttpServletResponse.SC_MULTIPLE_CHOICES,
				HttpServletResponse.SC_MOVED_PERMANENTLY
		));
	}

	@Override
	public void setStatus(int sc) {
		int code = sc;
		if (code == HttpServletResponse.SC_UNAUTHORIZED) {
			code = handleAuthFailure();
		} else {
			logErrorCode(sc);
		}
		fixCacheHeader(sc);
		super.setStatus(code);
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		int code = sc;
		if (code == HttpServletResponse.SC_UNAUTHORIZED) {
			code = handleAuthFailure();
		} else {
			logErrorCode(sc);
		}
		fixCacheHeader(sc);
		setContentType("text/plain");
		super.setStatus(code);
		if (msg != null) {
			getWriter().write(msg);
		}
	}

	@Override
	public void sendError(int sc) throws IOException {
		int code = sc;
		if (code == HttpServletResponse.SC_UNAUTHORIZED) {
			code = handleAuthFailure();
		} else {
			logErrorCode(sc);
		}
		fixCacheHeader(sc);
		setContentType("text/plain");
		super.setStatus(code);
	}

	/**
	 * Sets a no-cache, no-store cache-control header for any status that is neither cacheable nor 304
	 *
	 * @param code
	 */
	private void fixCacheHeader(int code) {
		if (HttpServletResponse.SC_NOT_MODIFIED != code && !cacheableStatuses.contains(code)) {
			super.setHeader("Cache-Control", "no-cache, no-store");
		}
	}

	private void logErrorCode(int code) {
		if (code >= HttpServletResponse.SC_BAD_REQUEST) {
			if (code == HttpServletResponse.SC_NOT_FOUND) {
				// Don't log 404s as errors
			} else if (code == 441) {
				String forwardedFor = request.getHeader("X-BI-Forwarded-For");
				if (StringUtils.isNotEmpty(forwardedFor)) {
					LOGGER.warn("HttpServletResponseCode for {} is in error: {}, caller: {}", request.getRequestURI(), code, forwardedFor);
				}
			} else {
				LOGGER.error("HttpServletResponseCode for {} is in error: {}", request.getRequestURI(), code);
			}
		}
	}

	@Override
	public void addHeader(String name, String value) {
		if (name.startsWith("Set-Cookie")) {
			addCookieList(HttpCookie.parse(value));
		} else if (overrideResponseHeaders.containsHeader(name)) {
			super.setHeader(name, value);
		} else {
			super.addHeader(name, value);
		}
	}

	@Override
	public void setHeader(String name, String value) {
		if( name.startsWith("Set-Cookie") ){
			addCookieList(HttpCookie.parse(value));
		} else {
			super.setHeader(name, value);
		}
	}

	private void addCookieList(List<HttpCookie> httpCookies) {
		for (HttpCookie cookie : httpCookies) {
			addCookie(new BICookie(cookie, request));
		}
	}

	/**
	 * Adds a cookie to the response as a Set-Cookie header, wrapped as a BICookie
	 *
	 * @param cookie
	 *            the cookie to add
	 */
	@Override
	public void addCookie(Cookie cookie) {
		BICookie biCookie = (cookie instanceof BICookie) ? (BICookie) cookie : new BICookie(cookie, request);
		super.addHeader("Set-Cookie", biCookie.asSetCookieHeader());
	}

	protected int handleAuthFailure() {
		if (getHeader("WWW-Authenticate") == null) {
			setHeader("WWW-Authenticate", "CAM realm=\"default\"");
		}
		if (getHeader("X-CAM-Location") == null) {
			setHeader("X-CAM-Location", getRequestPath() + "/login");
		}
		LOGGER.debug("HttpServletResponseCode is UNAUTHORIZED {}", request.getRequestURI());
		return handleSSO();
	}

	/**
	 * Returns the status to use for an authentication failure: the number in the X-CA-SSO request header, or 441 if it's missing or not a number.
	 *
	 * @return statusCode
	 */
	int handleSSO() {

		String xCASSO = request.getHeader("X-CA-SSO");
		int status = 441;
		if (xCASSO != null) {
			try {
				status = Integer.parseInt(xCASSO);
			} catch (NumberFormatException ex) {
				status = 441;
			}
		}
		return status;
	}

	/**
	 * Returns the original URI of the request, or else its context path followed by the servlet path.
	 *
	 * @return the request path
	 */
	String getRequestPath() {
		String original = (String) request.getAttribute("X-Original-URI");
		if (original != null) {
			return original;
		}
		StringBuilder buf = new StringBuilder();
		buf.append(request.getContextPath());
		buf.append(request.getServletPath());
		String path = buf.toString();
		LOGGER.debug("Cookie path defaulting to: {}", path);
		return path;
	}

}
