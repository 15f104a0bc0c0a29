package com.ibm.bi.platform.commons.web;

import com.google.common.net.HostAndPort;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.logging.glug.support.BITransactionHeader;
import com.ibm.bi.platform.commons.http.util.CAHttpMethods;
import com.ibm.bi.platform.commons.shared.UserPreferences;
import com.netflix.config.DynamicStringProperty;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request wrapper that adjusts headers, the locale, the method override and the handling of the m_passportID parameter.
 */
public class BIRequestWrapper extends HttpServletRequestWrapper {
	private static final Logger LOGGER = LoggerFactory.getLogger(BIRequestWrapper.class);

	private static final String HTTP_IF_NONE_MATCH = "If-None-Match";

	private static final String HTTP_IF_MATCH = "If-Match";

	private static String ENCODING_PATTERN = "-gzip$"; //$NON-NLS-1$

	private static DynamicStringProperty configLoginParameters = ConfigurationPropertyFactory.getInstance()
			.getStringProperty("Glass.urlLoginParameters", ""); //$NON-NLS-1$ //$NON-NLS-2$

	private static final String M_PASSPORT_PARAMETER = "m_passportID"; //$NON-NLS-1$

	private boolean mPassportParameterAllowed = false;


	/**
	 * header names for requests via the dispatcher
	 */
	private static String[] dispatcherHeaders = { "Original-Script-Name", "Original-Host", //$NON-NLS-1$ //$NON-NLS-2$
			"Original-Server_Port", "Original-https", "X-WebContentRoot" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private static HeaderGroup specialHeaders = new HeaderGroup();
	static{
		String[] keys = { HTTP_IF_NONE_MATCH, HTTP_IF_MATCH };
		for(String key: keys){
			Header header = new BasicHeader(key, null);
			specialHeaders.addHeader(header);
		}
		for(String key: dispatcherHeaders){
			Header header = new BasicHeader(key, null);
			specialHeaders.addHeader(header);
		}

		Header transactionHeader = new BasicHeader("X-CA-Transaction", null); //$NON-NLS-1$
		specialHeaders.addHeader(transactionHeader);
	}

	/**
	 * The BITransactionHeader instance for the current request.
	 */
	private final BITransactionHeader transactionHeader;

	/**
	 * Creates a wrapper with an explicit passport setting and transaction header.
	 *
	 * @param request
	 * @param mPassportParameterAllowed
	 * @param transactionHeader
	 */
	BIRequestWrapper(HttpServletRequest request, boolean mPassportParameterAllowed, BITransactionHeader transactionHeader) {
		super(request);
		this.mPassportParameterAllowed = mPassportParameterAllowed || isPassportParameterAllowed(request);
		this.transactionHeader = transactionHeader;
	}

	public BIRequestWrapper(HttpServletRequest request) {
		super(request);
		mPassportParameterAllowed = isPassportParameterAllowed(request);
		transactionHeader = createTransactionHeader();
	}

	/**
	 * Returns true when the m_passportID parameter is allowed
	 */
	private boolean isPassportParameterAllowed(HttpServletRequest request) {
		// allowed if it's configured explicitly
		if (StringUtils.contains(configLoginParameters.get(), M_PASSPORT_PARAMETER)) {
			return true;
		}
		// allowed for the metadataUIService endpoint
		else if (StringUtils.endsWith(request.getRequestURI(), "/metadataUIService")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	/**
	 * Creates and returns a new BITransactionHeader instance from the transaction header or, failing that, the transaction cookie
	 *
	 * @return
	 */
	protected BITransactionHeader createTransactionHeader() {
		LOGGER.debug("X-BI-Forwarded-For: {}, pathInfo: {}", super.getHeader("X-BI-Forwarded-For"), super.getPathInfo());
		String currentHeader = super.getHeader("X-CA-Transaction"); //$NON-NLS-1$
		if (StringUtils.isEmpty(currentHeader)) {
			currentHeader = getCookieValue("CATransaction"); //$NON-NLS-1$
			if (StringUtils.isNotEmpty(currentHeader)) {
				try {
					currentHeader = URLDecoder.decode(currentHeader, "UTF-8"); //$NON-NLS-1$
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					// UTF-8 should always be supported; a malformed escape leaves the value as it is
				}
				LOGGER.debug("got Transaction header from cookie: {}", currentHeader); //$NON-NLS-1$
			}
		} else {
			LOGGER.debug("got Transaction header from header: {}", currentHeader); //$NON-NLS-1$
		}
		return new BITransactionHeader(currentHeader);
	}

	/**
	 * Returns the HTTP cookie value with the given name
	 *
	 * @param cookieName
	 *            Name of cookie to find
	 * @return value of cookie or null if not found
	 */
	public String getCookieValue(String cookieName) {
		String cookieValue = null;
		Cookie[] cookies = super.getCookies();
		if (cookies != null) {
			for (Cookie aCookie : cookies) {
				if (aCookie.getName().equalsIgnoreCase(cookieName)) {
					cookieValue = aCookie.getValue();
					break;
				}
			}
		}
		return cookieValue;
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		List<String> nameList = Collections.list(super.getHeaderNames());
		nameList.add("X-CA-Transaction"); //$NON-NLS-1$
		nameList.addAll(Arrays.asList(dispatcherHeaders));
		return Collections.enumeration(nameList);
	}

	@Override
	public String getHeader(String name) {
		String header = super.getHeader(name);
		if (header != null && (HTTP_IF_NONE_MATCH.equalsIgnoreCase(name) || HTTP_IF_MATCH.equalsIgnoreCase(name))) {
			return fixEtag(header);
		} else if ("Original-Script-Name".equalsIgnoreCase(name)) { //$NON-NLS-1$
			header = getDispatcherPath();
		} else if ("Original-Host".equalsIgnoreCase(name)) { //$NON-NLS-1$
			header = getOriginalServerName();
		} else if ("Original-Server_Port".equalsIgnoreCase(name)) { //$NON-NLS-1$
			header = Integer.toString(getOriginalServerPort());
		} else if ("Original-https".equalsIgnoreCase(name)) { //$NON-NLS-1$
			header = getOriginalSSL();
		} else if ("Original-Remote-Addr".equalsIgnoreCase(name) && header == null) { //$NON-NLS-1$
			header = getForwardedFor();
		} else if ("X-WebContentRoot".equalsIgnoreCase(name) && header == null) { //$NON-NLS-1$
			header = "../.."; //$NON-NLS-1$
			String xBIPath = (String) getAttribute("X-Original-URI"); //$NON-NLS-1$
			if (xBIPath != null) {
				if (xBIPath.contains("/bi/")) { //$NON-NLS-1$
					header = xBIPath.substring(0, xBIPath.lastIndexOf("/bi/")); //$NON-NLS-1$
					if ("".equals(header) && StringUtils.equals("/mobileService/user/home2.json", getPathInfo())) { //$NON-NLS-1$ //$NON-NLS-2$
						header = "/"; //$NON-NLS-1$
					}
				} else if (getHeader("Norbevia-Gateway") != null) { //$NON-NLS-1$
					header = ""; //$NON-NLS-1$
				}
			}
		} else if ("X-Forwarded-Host".equalsIgnoreCase(name) && header == null) { //$NON-NLS-1$
			header = super.getHeader("Original-Host"); //$NON-NLS-1$
		} else if ("X-CA-Transaction".equalsIgnoreCase(name)) { //$NON-NLS-1$
			header = transactionHeader.getValue();
		}
		LOGGER.trace("Header {} : {}", name, header);
		return header;
	}

	/**
	 * @return a resource path to the dispatcher application
	 */
	private String getDispatcherPath() {
		String path = (String) getAttribute("X-Original-URI"); //$NON-NLS-1$
		if (path == null) {
			path = "."; //$NON-NLS-1$
		}
		return path + "/disp"; //$NON-NLS-1$
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		if (specialHeaders.containsHeader(name)) {

			return Collections.enumeration(Arrays.asList(getHeader(name)));
		}

		return super.getHeaders(name);
	}

	/**
	 * Returns the original host name of the server to which the request was sent,
	 * taken from the first X-Forwarded-Host entry without its port, or the server
	 * name if there is none.
	 *
	 * @return the original host name of the server
	 */
	public String getOriginalServerName() {
		String host = getForwardedHost();
		if (host != null && host.length() > 0) {
			// parse the port off of the host header.
			if (host.contains(":")) { //$NON-NLS-1$
				host = host.substring(0, host.indexOf(":")); //$NON-NLS-1$
			}
		} else {
			// not proxied, use the server's own name
			host = super.getServerName();
		}
		return host;
	}

	/**
	 * Returns the port of the originating host in a proxied environment
	 *
	 * @return the port of the originating host
	 */
	public int getOriginalServerPort() {
		int port;
		String host = getForwardedHost();
		if (host != null && host.length() > 0) {
			if (host.contains(":")) { //$NON-NLS-1$
				String strPort = host.substring(host.indexOf(":") + 1); //$NON-NLS-1$
				try {
					port = Integer.parseInt(strPort);
				} catch (NumberFormatException nfe) {
					// default if not a readable number
					port = 80;
				}
			} else {
				// default if no port available in host name
				port = 80;
			}
		} else {
			// not proxied, use the server's own port
			port = super.getServerPort();
		}
		return port;
	}

	/**
	 * Returns "on" if the original protocol of the request was https, otherwise null.
	 *
	 * @return "on" or null
	 */
	private String getOriginalSSL() {
		String ssl = getForwardedProto();
		if (ssl == null) {
			ssl = super.getScheme();
		}
		if (ssl != null && ssl.trim().equalsIgnoreCase("https")) { //$NON-NLS-1$
			return "on"; //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Returns the originating protocol (http/https) from the header variables
	 * set by the proxy
	 *
	 * @return the original protocol (http/https)
	 */
	private String getForwardedProto() {
		String xForwardedProto = super.getHeader("X-Forwarded-Proto"); //$NON-NLS-1$
		if (xForwardedProto != null) {
			return xForwardedProto;
		}
		return null;
	}

	/**
	 * Returns the originating IP address of the originating host in
	 * a proxied environment
	 *
	 * @return the originating IP address of the originating host in
	 *         a proxied environment
	 */
	private String getForwardedFor() {
		String origXForwardedFor = super.getHeader("X-Forwarded-For"); //$NON-NLS-1$
		if (origXForwardedFor != null) {
			String xForwardedFor = origXForwardedFor.split(",")[0]; // in the case of a chained proxy get the first
			try {
				HostAndPort hp = HostAndPort.fromString(xForwardedFor);
				return hp.getHost();
			} catch (Exception e) {
				LOGGER.debug("Error parsing X-Forwarded-For header: {}", origXForwardedFor); //$NON-NLS-1$
			}
			return xForwardedFor;
		}
		return null;
	}

	/**
	 * Returns the originating host and port from the originating host in a
	 * proxied environment. Returns the first in the list if there is a chain of
	 * proxies
	 *
	 * @return the originating host and port from the originating host in a
	 *         proxied environment.
	 */
	private String getForwardedHost() {
		String xForwardedHost = super.getHeader("X-Forwarded-Host"); //$NON-NLS-1$
		if (xForwardedHost != null) {
			return xForwardedHost.split(",")[0]; //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Removes postfixed -gzip from etag header.
	 *
	 * @param header
	 * @return fixedEtag
	 */
	private String fixEtag(String header) {
		return header.replaceAll(ENCODING_PATTERN, ""); //$NON-NLS-1$
	}

	@Override
	public Locale getLocale() {
		Cookie[] cookies = getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals("up")) { //$NON-NLS-1$
					UserPreferences up = new UserPreferences(cookie.getValue());
					return decodeLocale(up);
				}
			}
		}
		return super.getLocale();
	}

	protected Locale decodeLocale(UserPreferences up) {
		if (up != null) {
			String productLocale = up.getProductLocale();
			if (productLocale != null) {
				return new Locale(productLocale);
			}
		}
		return super.getLocale();
	}

	/**
	 * Returns the BITransactionHeader instance for the current request.
	 *
	 * @return
	 */
	public BITransactionHeader getTransactionHeader() {
		return transactionHeader;
	}

	@Override
	public String getMethod() {
		final String methodOverride = getHeader("X-Http-Method-Override"); //$NON-NLS-1$
		if( StringUtils.isNotBlank( methodOverride ) ){
			if(CAHttpMethods.isValid(methodOverride)){
				return methodOverride;
			}
			LOGGER.error("Unsupported X-Http-Method-Override value: {}", methodOverride); //$NON-NLS-1$
		}
		return super.getMethod();
	}

	@Override
	public String getQueryString() {
		String qs = super.getQueryString();
		if (StringUtils.isNotBlank(qs) && !mPassportParameterAllowed) {
			return qs.replaceAll("(\\?|&)?" + M_PASSPORT_PARAMETER + "=[^&]+(&)?", "$1"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return qs;
	}

	@Override
	public String getParameter(String name) {
		if (!mPassportParameterAllowed && StringUtils.equals(name, M_PASSPORT_PARAMETER)) {
			return null;
		}
		return super.getParameter(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		if (!mPassportParameterAllowed) {
			Set<Map.Entry<String, String[]>> entries = super.getParameterMap().entrySet();

			Map<String, String[]> mapCopy = entries.stream()
					.filter(e -> !StringUtils.equals(M_PASSPORT_PARAMETER, e.getKey())).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));

			return Collections.unmodifiableMap(mapCopy);
		}
		return super.getParameterMap();
	}

	@Override
	public Enumeration<String> getParameterNames() {
		if (!mPassportParameterAllowed) {
			return Collections.enumeration(Collections.list(super.getParameterNames()).stream()
					.filter(s -> !StringUtils.equals(M_PASSPORT_PARAMETER, s)).collect(Collectors.toList()));
		}
		return super.getParameterNames();
	}

	@Override
	public String[] getParameterValues(String name) {
		if (!mPassportParameterAllowed && StringUtils.equals(name, M_PASSPORT_PARAMETER)) {
			return null;
		}
		return super.getParameterValues(name);
	}
}
