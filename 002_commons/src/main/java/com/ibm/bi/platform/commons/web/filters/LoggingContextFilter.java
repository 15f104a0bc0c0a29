package com.ibm.bi.platform.commons.web.filters;

import com.ibm.bi.logging.glug.support.web.GlugLoggingContext;
import com.ibm.bi.platform.commons.shared.UserPreferences;
import com.ibm.bi.platform.commons.web.BIRequestWrapper;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.spi.MDCAdapter;

/**
 * LoggingContextFilter provides initialization of a logging context so that applications can
 * include request and user information in the log entries.  This filter
 * should be enabled prior to any logging since filters are invoked in the order they are
 * declared in the web.xml.
 */

public class LoggingContextFilter implements Filter
{
	private static final Logger LOGGER = LoggerFactory.getLogger(LoggingContextFilter.class);

	/**
	 * MDC variables
	 */
	public static final String MDC_LOGIN_ID = "userName";
	private static final String CLEARED_IN_MDC = "{} cleared in MDC";
	static final String UNKNOWN_USER = "_unknown_";

	public void destroy()
	{
	}

	/**
	 * Store a hash of the login user name in the MDC context under the key userName,
	 * in addition to the Glug logging context set up from the request.
	 *
	 * All variables set in the MDC context are cleared at end of chaining.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		MDCAdapter mdc = MDC.getMDCAdapter();

		// setup user logging context
		setupContext(req, mdc);

		try
		{
			// let request be processed
			chain.doFilter(req, resp);
		}
		finally
		{
			// clear
			clearUserMDCVariables(mdc);
			GlugLoggingContext.clearContext(mdc);
		}
	}

	void setupContext(HttpServletRequest req, MDCAdapter mdc)
	{
		try
		{
			GlugLoggingContext.setupContext(req, mdc);
			setupUserPrefs(mdc, req);
		}
		catch (IllegalArgumentException e)
		{
			LOGGER.error("unable to set logging MDC properties {}", e);
		}
	}

	UserPreferencesFactory userPreferencesFactory = new UserPreferencesFactory()
	{
		@Override
		public UserPreferences make(String cookieValue)
		{
			return new UserPreferences(cookieValue);
		}

	};

	String setupUserPrefs(MDCAdapter mdc, HttpServletRequest req)
	{
		String currentUser = String.format("LoginUser%s", Integer.toString(UNKNOWN_USER.hashCode()));
		String cookieValue = ((BIRequestWrapper) req).getCookieValue("up");
		if (cookieValue != null)
		{
			UserPreferences p = userPreferencesFactory.make(cookieValue);
			String user = p.getUserName();
			if (!StringUtils.isEmpty(user))
			{
				currentUser = String.format("LoginUser%s", Integer.toString(user.hashCode()));
			}
		}
		else
		{
			LOGGER.debug("unable to get UserPreferences cookie value.");
		}
		mdc.put(MDC_LOGIN_ID, currentUser);
		return currentUser;
	}

	void clearUserMDCVariables(MDCAdapter mdc)
	{
	    mdc.remove(MDC_LOGIN_ID);

		LOGGER.debug(CLEARED_IN_MDC, MDC_LOGIN_ID);
	}

	public void init(FilterConfig fConfig) throws ServletException
	{
		LOGGER.info("LoggingContextFilter initialized");
	}

	interface UserPreferencesFactory
	{
		UserPreferences make(String cookieValue);
	}
}
