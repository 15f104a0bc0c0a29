package com.ibm.bi.platform.commons.web.filters;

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

/**
 * This filter enables redirects for static resource requests.
 *
 * This filter checks whether there is no referer or the referral is from the dispatcher.  If so then it looks to
 * see if it is a known static file---html, htm, xml, js, xsl or config---or one of several known folder names
 * under the root, excluding default and index pages.
 *
 * It also looks for the header X-WebContentRoot.  If it exists then it is used as the root of the redirect
 * location; otherwise the part of the X-BI-PATH header before "/bi" is used.
 *
 * For redirections the location is the root followed by the original pathInfo and query string.
 *
 */
public class RedirectFilter implements Filter
{
	private static Logger LOGGER = LoggerFactory.getLogger(RedirectFilter.class);

	private static String pathRegex = "^/(ags|alp|camcrypto|cchl|ccl|ccs|common|cps4|cr1|documentation|dojo16|dojo17|drill|dtds|explore|flex|fmmd|fragments|hal|icd|iwidget|mdsrv|migration|mod|onebox|ppwb|prompting|ps|qfw|qs|queryservice|relmd|reportstyles|rv|schemas|skins|tm1|uipe|viscoach)/(.*)$";
	private static Pattern pathPattern = Pattern.compile(pathRegex);
	private static String fileRegex = "^/[a-zA-Z0-9]+\\.(html?|xsl|js|xml|config)$";
	private static Pattern filePattern = Pattern.compile(fileRegex);
	private static String notRegex = "^/(default|index)\\.html?";
	private static Pattern notPattern = Pattern.compile(notRegex);
	
	public void destroy()
	{
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException
	{
		boolean isHandled = false;
		if (request instanceof HttpServletRequest)
		{
			String referer = ((HttpServletRequest)request).getHeader("Referer");
			if (referer == null
				|| referer.matches("^.*/v1/disp.*$")  // BI host and port with dispatcher reference
				)
			{
				String pathInfo = ((HttpServletRequest)request).getPathInfo();
					if (pathInfo != null)
					{
						Matcher pathMatcher = pathPattern.matcher(pathInfo);
						Matcher fileMatcher = filePattern.matcher(pathInfo);
						Matcher notMatcher = notPattern.matcher(pathInfo);
						if ((pathMatcher.find() || fileMatcher.find())
							&& !notMatcher.find())
						{
							// known static resource: redirect permanently
							isHandled = true;
							((HttpServletResponse)response).setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);

							String location = buildLocation((HttpServletRequest)request, pathInfo);
							((HttpServletResponse)response).setHeader("Location", location);
							LOGGER.trace("redirecting: {} to {}", pathInfo, location);
						}
					}
			}
		}
		if (!isHandled)
			chain.doFilter(request, response);
	}
	
	String buildLocation(HttpServletRequest req, String pathInfo)
	{
		String pathRoot = req.getHeader("X-WebContentRoot");
		if (pathRoot == null)
		{
			pathRoot = req.getHeader("X-BI-PATH");
			if (pathRoot != null && pathRoot.contains("/bi"))
				pathRoot = pathRoot.substring(0, pathRoot.indexOf("/bi"));
			else
				pathRoot = "";
		}
		StringBuilder location = new StringBuilder();
		location.append(pathRoot).append(pathInfo);
		location.append(buildQueryString(req));
		return location.toString();
	}

	private String buildQueryString(HttpServletRequest request)
	{
		String qs = request.getQueryString();
		if (StringUtils.isNotEmpty(qs))
		{
			return new StringBuilder("?").append(qs).toString();
		}
		return "";
	}

	public void init(FilterConfig fConfig) throws ServletException
	{
		LOGGER.info("RedirectFilter initialized.");
	}

}
