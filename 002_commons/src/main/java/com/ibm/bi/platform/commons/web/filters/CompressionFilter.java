/*
 * Gzip-compresses responses for clients whose Accept-Encoding header names gzip. It does this by
 * handing the rest of the chain a CompressedServletResponseWrapper instead of the real response,
 * then closing that wrapper once the chain returns or throws. Requests whose whole URI matches the
 * ignoreURLPattern init parameter pass through unwrapped. So do all requests when the
 * compression-filter system property is off.
 */
package com.ibm.bi.platform.commons.web.filters;

import com.ibm.bi.platform.commons.web.CompressedServletResponseWrapper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class CompressionFilter implements Filter {

	private static Logger LOGGER = LoggerFactory.getLogger(CompressionFilter.class);

	// property
	private String ignoreURLPatternString;
	// precompiled ignore URL pattern
	private Pattern ignoreURLPattern = null;

	// init param
	private static final String INIT_PARAM_IGNORE_URL_PATTERN = "ignoreURLPattern";

	public static final String GZIP = "gzip";
	public static final String CONTENT_ENCODING = "Content-Encoding";
	public static final String ACCEPT_ENCODING = "Accept-Encoding";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

		LOGGER.info("CompressionFilter initialized.");
		ignoreURLPatternString = filterConfig.getInitParameter(INIT_PARAM_IGNORE_URL_PATTERN);
		// A blank or absent parameter leaves the pattern null, so only the system property can
		// exclude URLs.
		if (StringUtils.isNotBlank(ignoreURLPatternString)) {
			ignoreURLPattern = Pattern.compile(ignoreURLPatternString);
		}
		LOGGER.debug("CompressionFilter ignoreURLPattern {}", ignoreURLPatternString);
	}

	@Override
	public void destroy() {
		// do nothing
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		CompressedServletResponseWrapper compressedResponse = null;

		if (isURLIgnored(httpRequest.getRequestURI())) {
			chain.doFilter(request, response);
			return;
		}

		if (acceptsCompressedResponse(httpRequest)) {
			compressedResponse = new CompressedServletResponseWrapper(httpResponse);
			httpResponse = compressedResponse;
		}

		try {
			chain.doFilter(httpRequest, httpResponse);
		} finally {
			if (compressedResponse != null) {
				compressedResponse.close();
			}

		}
	}

	/**
	 * Read once when the class loads, so changing the property later has no effect. Only the exact
	 * value off disables compression.
	 */
	private static String compressionFilterProperty = System.getProperty("compression-filter");

	boolean isURLIgnored(String url) {
		if (StringUtils.equals(compressionFilterProperty, "off")) {
			// if compression filter system property is set to off
			return true;
		}

		if (ignoreURLPattern != null) {
			Matcher m = ignoreURLPattern.matcher(url);
			// matches() needs the whole URI to match. For example, .*\.png ignores /app/logo.png,
			// while \.png alone ignores nothing.
			if (m.matches()) {
				LOGGER.debug("ignoring {}", url);
				return true;
			}
		}

		return false;
	}

	private boolean acceptsCompressedResponse(HttpServletRequest httpRequest) {

		String acceptedEncoding = httpRequest.getHeader(ACCEPT_ENCODING);

		// A case-sensitive substring test. deflate, gzip and x-gzip both pass, GZIP does not, and
		// quality values such as gzip;q=0 are not read.
		if (acceptedEncoding == null || acceptedEncoding.indexOf(GZIP) == -1) {
			return false;
		}

		return true;
	}

	/*
	 * package-private for test
	 */
	void setIgnoreURLPattern(Pattern ignoreURLPattern) {
		// Replaces the compiled pattern directly and leaves ignoreURLPatternString unchanged.
		this.ignoreURLPattern = ignoreURLPattern;
	}
}
