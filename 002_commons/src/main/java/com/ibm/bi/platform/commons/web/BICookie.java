package com.ibm.bi.platform.commons.web;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.platform.commons.security.PassportValidator;
import com.netflix.config.DynamicBooleanProperty;
import com.netflix.config.DynamicStringProperty;

import java.net.HttpCookie;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holder for the .cookie class to set cookie properties from config server.
 */
public class BICookie extends Cookie {

	
	private static final Logger LOGGER = LoggerFactory.getLogger(BICookie.class);
	
	private static final long serialVersionUID = -8234341801510520231L;
	
	private final transient HttpServletRequest request;
	
	private transient DynamicStringProperty pathProp = null;
	private transient DynamicStringProperty domainProp = null;
	private transient DynamicBooleanProperty secureProp = null;
	private transient DynamicBooleanProperty camHttpOnly = null;
	private transient DynamicStringProperty sameSite = null;
	/**
	 * Special cookieDomain value. Triggers the cookieDomain to be set to 
	 * correct value based on the host.
	 */
	public static final String AUTOMATIC_COOKIE_DOMAIN = "automatic";
	
	private static final String STRICT = "Strict";
	private static final String LAX = "Lax";
	private static final String NONE = "None"; 
	
	/**
	 * Constructor - takes the cookie and copies its values to local fields.
	 * @param cookie the original cookie.
	 * @param request the request.
	 */
	public BICookie(HttpCookie cookie, HttpServletRequest request) {
		super(cookie.getName(), cookie.getValue());
		this.request = request;
		initialize((int)cookie.getMaxAge());
	}
	
	/**
	 * Constructor - takes the cookie and copies its values to local fields.
	 * @param cookie the original cookie.
	 * @param request the request.
	 */
	public BICookie(Cookie cookie, HttpServletRequest request) {
		super(cookie.getName(), cookie.getValue());
		this.request = request;
		initialize(cookie.getMaxAge());
	}
	
	/**
	 * Constructour - takes the cookie and copies its values to local fields.
	 * @param cookie the original cookie.
	 * @param request the request.
	 * @param pathProp path property
	 * @param domainProp domain property
	 * @param secureProp secure property
	 * @param camHttpOnly cookie http only property
	 * @param sameSite SameSite property
	 */
	public BICookie(HttpCookie cookie, HttpServletRequest request, DynamicStringProperty pathProp,
			DynamicStringProperty domainProp, DynamicBooleanProperty secureProp, DynamicBooleanProperty camHttpOnly, DynamicStringProperty sameSite) {
		super(cookie.getName(), cookie.getValue());
		this.request = request;
		this.pathProp = pathProp;
		this.domainProp = domainProp;
		this.secureProp = secureProp;
		this.camHttpOnly = camHttpOnly;
		this.sameSite = sameSite;
		initialize((int)cookie.getMaxAge());
	}
	
	private void initialize(int maxAge) {
		if (pathProp == null) {
			pathProp = ConfigurationPropertyFactory.getInstance().getStringProperty("cookiePath", "");
			domainProp = ConfigurationPropertyFactory.getInstance().getStringProperty("cookieDomain", "");
			secureProp = ConfigurationPropertyFactory.getInstance().getBooleanProperty("cookieSecure", false);
			camHttpOnly = ConfigurationPropertyFactory.getInstance().getBooleanProperty("cookieCAMPassportHttpOnly", true);
			sameSite = ConfigurationPropertyFactory.getInstance().getStringProperty("Configuration.cookieSameSite", "");
		}
		setPath(getCookiePath());
		String domain = getCookieDomain();
		if (domain != null) {
			setDomain(domain);
		}
		setMaxAge(maxAge);		
		setSecure(getCookieSecure());
		setHttpOnly(getIsHttpOnly());
	}
	
	/**
	 * Returns cookiCAMPassportHttpOnly configuration property iff the cookie is cam_passport.
	 * @return cookiCAMPassportHttpOnly configuration property iff the cookie is cam_passport, false otherwise.
	 */
	public boolean getIsHttpOnly() {
		if (getName().equals(PassportValidator.CAM_PASSPORT)){
			return camHttpOnly.get();
		}
		return false;
	}
	
	private String getCookieDomain() {
		String domain = domainProp.get();
		if (StringUtils.isNotEmpty(domain) && AUTOMATIC_COOKIE_DOMAIN.equals(domain)) {
			String host = determineHost();
			if (isIPAddress(host)) {
				if (isLocalHost(host)) {
					domain = null;
				} else {
					domain = host;
				}
			} else {
				domain = getRfc2109CompatableDomain(host);
			}
		}
		return domain;
	}

	private boolean isLocalHost(String host) {
		return "127.0.0.1".equals(host) || "::1".equals(host);
	}
	
	private String determineHost() {
		String host = request.getHeader("X-Forwarded-Host");
		if (host == null) {
			host = request.getServerName();
		}
		return host;
	}
	
	
	private boolean isIPAddress(String host) {
		return isIPV6(host) || isIPV4(host);
	}
	
	private boolean isIPV4(String host) {
		String[] parts = host.split("\\."); 
		if (parts.length == 4) {
			for (String part : parts) {
				if (!part.matches("\\d+")) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	private boolean isIPV6(String host) {
		return host.split(":").length >= 3;
	}
	
	private String getRfc2109CompatableDomain(String http_host) {
		if (!http_host.contains(".")) {
			return null;
		}
		int dotIndex = http_host.indexOf(".");
		String domain = http_host.substring(dotIndex);
		if (containsTwoDots(domain)) {
			return domain;
		}
		return null;
	}

	private static boolean containsTwoDots(String domain) {
		return domain.substring(1).contains(".");
	}
	
	
	private String getCookiePath() {
		String path = pathProp.get();
		if (path == null || path.length() == 0) {  // not null and length check for "empty string"
			/**
			 * Use the X-Original-URI attribute or X-BI-PATH header if present. Otherwise, 
			 * use the current context and servlet path.
			 */
			String original = getOriginalPath();
			if (original != null) {
				path = original;	
			} else {				
				StringBuilder buf = new StringBuilder();
				buf.append(request.getContextPath());
				buf.append(request.getServletPath());
				path = buf.toString();
			}

			String cookieName = getName();
			path = pathUpOneLevel(cookieName, path); 
		}
		return path;
	}

	private String getOriginalPath() {

		String path = (String)request.getAttribute("X-Original-URI");
		if (StringUtils.isEmpty(path)) {
			path = request.getHeader("X-BI-PATH");
		}
		return path;
	}	
	
	private boolean getCookieSecure() {
		return secureProp.get();
	}


	private String pathUpOneLevel(String cookieName, String path) {
		
		String newPath = path;
		if(cookieName.equals("usersessionid") || cookieName.equals("XSRF-TOKEN") || cookieName.equals(PassportValidator.CAM_PASSPORT) || cookieName.equals("up")) {
			newPath =  path.substring(0, Math.max(path.lastIndexOf("/"), 0) );
		}
		
		return newPath;
	}
	private static final Set<String> validSameSite = new HashSet<String>(Arrays.asList(
			new String[] {STRICT, LAX, NONE}));
	
	/**
	 * Returns the cookie as a Set-Cookie header.
	 * @return the new cookie.
	 */
	public String asSetCookieHeader() {
	    StringBuilder sb = new StringBuilder();

	    sb.append(getName()).append("=").append(getValue());

	    // Add the 'Max-Age' attribute
	    if (getMaxAge() >= 0) {
	        sb.append("; ").append("Max-Age=").append(getMaxAge());
	    }

	    // Add the 'Domain' attribute
	    if (StringUtils.isNotBlank(getDomain())) {
	        sb.append("; ").append("Domain=").append(getDomain());
	    }

	    // Add the 'Path' attribute
	    sb.append("; ").append("Path=").append(getPath());

	    // Add the 'Secure' attribute
	    if (getSecure()) {
	        sb.append("; ").append("Secure");
	    }

	    // Add the 'HttpOnly' attribute
	    if (getIsHttpOnly()) {
	        sb.append("; ").append("HttpOnly");
	    }
	    
	    String sameSiteValue = sameSite.get();
	    
	    // Now add the SameSite
	    if (StringUtils.isNotBlank(sameSiteValue)) {
	    	if (validSameSite.contains(sameSiteValue)) {	    		
		    	sb.append("; ").append("SameSite=").append(sameSiteValue);
		    	if (StringUtils.equals(NONE, sameSiteValue)) {
		    		if (!getSecure()) {
		    			sb.append("; Secure");
		    			LOGGER.warn("Adding 'Secure' flag since SameSite=None is set.");
		    		}
		    	}
	    	} else {
		    	LOGGER.error("Invalid SameSite option {}. Valid settings are 'Strict', 'Lax', or 'None'", sameSiteValue);
	    	}
	    }

	    if (LOGGER.isDebugEnabled()) {
	        LOGGER.debug("Setting cookie: {}", sb.toString());
	    }

	    return sb.toString();
	}
}

// end BICookie.java
