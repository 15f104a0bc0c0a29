/*
 * Wraps the URL rewrite filter so its rewriter can be rebuilt while running. A rebuild happens
 * whenever no rewriter is available, on any request whose query string or URI contains
 * rewrite-config, and every five seconds at most when the service-debug system property is true.
 * The filter config given to the parent is wrapped so that looking up a servlet context by name
 * never yields null. A context that is not present yet is replaced by one that resolves the name
 * lazily, so a rebuilt rewriter can reach context paths deployed later. Reloads are serialized on
 * this instance.
 */
package com.ibm.bi.platform.commons.web.filters;

import com.ibm.bi.platform.commons.web.filters.rewrite.DelegatingFilterConfig;
import com.ibm.bi.platform.commons.web.filters.rewrite.DelegatingServletContext;
import com.ibm.bi.platform.commons.web.filters.rewrite.LazyLoadNamedServletContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tuckey.web.filters.urlrewrite.UrlRewriteFilter;
import org.tuckey.web.filters.urlrewrite.UrlRewriter;

/**
 * BIRewriteFilter is a wrapper around the UrlRewriteFilter that 
 * reloads the urlRewriter instance when none is available.
 * <p>
 * Context paths that were not loaded when the urlRewriter was built
 * cannot be reached until the urlRewriter is reloaded.
 * <p>
 * When we retry accessing the service we will load the urlRewriter
 * again so the current context paths are picked up.
 */
public class BIRewriteFilter extends UrlRewriteFilter {

	private static final Logger LOGGER = LoggerFactory.getLogger(BIRewriteFilter.class);
	public static final String RELOAD_CONFIG = "rewrite-config";
	/**
	 * Caps reloads caused by a missing rewriter. Because the test is <=, up to 51 such reloads
	 * happen before the cap applies, and only the debug timer in reloadNow resets the count.
	 */
	private static final int MAX_RETRY_COUNT = 50;
	private int retryCount = 0;
	/**
	 * Read once per instance from the service-debug system property. When true, getUrlRewriter
	 * also reloads on a timer.
	 */
	private boolean debug = Boolean.getBoolean("service-debug");
	private long lastChecked;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(new FilterConfigWrapper(filterConfig));
		LOGGER.info("BIRewriteFilter initialized.");
	}

	@Override
	protected UrlRewriter getUrlRewriter(ServletRequest request, ServletResponse response, FilterChain chain) {

		// reloadNow runs only in debug mode, and it resets retryCount as a side effect, so reloads
		// for a missing rewriter can resume after the cap.
		if (debug && reloadNow()) {
			reloadConfig();
		}

		UrlRewriter rewriter = super.getUrlRewriter(request, response, chain);
		// A reload here does not change the value returned. This request still gets the null
		// rewriter, and the rebuilt one serves later requests.
		if (rewriter == null) {
			if (retryCount <= MAX_RETRY_COUNT) {
				retryCount++;
				reloadConfig();
			}
		}
		return rewriter;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		String queryString = ((HttpServletRequest) request).getQueryString();
		String requestURI = ((HttpServletRequest) request).getRequestURI();
		
		// Any occurrence counts, e.g. ?action=rewrite-config or /x/rewrite-config/y. Such requests
		// reload, answer 200 and never reach the rewriter or the rest of the chain.
		if ((StringUtils.isNotEmpty(queryString) && queryString.contains(RELOAD_CONFIG))
				|| (StringUtils.isNotEmpty(requestURI) && requestURI.contains(RELOAD_CONFIG))) {
			
			reloadConfig();
			((HttpServletResponse) response).setStatus(HttpServletResponse.SC_OK);
			return;
		}

		super.doFilter(request, response, chain);
	}

	private void reloadConfig() {
		synchronized (this) {
			try {
				LOGGER.debug("reloading config");
				// A ServletException is logged and not rethrown, so callers of reloadConfig never
				// fail because of a reload.
				loadUrlRewriter(null);
			} catch (ServletException e) {
				LOGGER.error("Error re-loading urlRewriter", e);
			}
		}
	}

	private boolean reloadNow() {
		long now = System.currentTimeMillis();
		// lastChecked starts at 0, so the first call returns true. After that it returns true at
		// most once per 5000 ms.
		if (now - lastChecked > 5000) {
			lastChecked = now;
			retryCount = 0;
			return true;
		}
		return false;
	}

	private static class FilterConfigWrapper extends DelegatingFilterConfig {
		ServletContextWrapper scWrapper;

		FilterConfigWrapper(FilterConfig config) {
			super(config);
			this.scWrapper = new ServletContextWrapper(config.getServletContext());
		}

		@Override
		public ServletContext getServletContext() {
			return scWrapper;
		}
	}

	private static class ServletContextWrapper extends DelegatingServletContext {
		ServletContext sc;

		ServletContextWrapper(ServletContext sc) {
			super(sc);
			this.sc = sc;
		}

		@Override
		public ServletContext getContext(String contextName) {
			ServletContext namedContext = super.getContext(contextName);
			// Never returns null. An unknown or not yet loaded name gets a lazily resolving
			// context built from the unwrapped context.
			if (namedContext != null) {
				LOGGER.debug("context name \"{}\" was found.", contextName);
				return namedContext;
			}
			// fall back to a context that resolves the named context lazily
			LOGGER.warn("context name \"{}\" does not exist or has not been loaded, returning a LazyLoadServletContext.", contextName);
			return new LazyLoadNamedServletContext(sc, contextName);
		}
	}
}
