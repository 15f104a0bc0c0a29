package com.ibm.bi.platform.commons.http.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.net.UrlEscapers;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.rest.RESTClient;

/**
 * HTTP helpers: this server's own address, query strings, proxy headers and tokens.
 */
public class HttpUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpUtils.class);

	/** Setting that holds this server's base URL, e.g. http://localhost:9300 */
	public static final String SERVER_URL = "serverURL";

	/** Request header naming the endpoint a service request is proxied to */
	public static final String CA_ENDPOINT = "X-CA-Endpoint";

	/** Headers that apply to one connection only and are never forwarded by a proxy */
	public static final HeaderGroup hopByHopHeaders = new HeaderGroup();

	static {
		for (String name : new String[] { "Connection", "Keep-Alive", "Proxy-Authenticate", "Proxy-Authorization",
				"TE", "Trailer", "Trailers", "Transfer-Encoding", "Upgrade" }) {
			hopByHopHeaders.addHeader(new BasicHeader(name, null));
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * @return this server's base URL, from the serverURL setting (default http://localhost:9300)
	 */
	public static String getServerName() {
		return StringUtils.removeEnd(ConfigurationPropertyFactory.getInstance()
				.getStringProperty(SERVER_URL, "http://localhost:9300").get(), "/");
	}

	/**
	 * @return the address services of this server are reached at: its base URL
	 */
	public static String getDefaultAddress() {
		return getServerName();
	}

	/**
	 * @return the endpoint named by the X-CA-Endpoint request header, or null when there is none or it is not a URL
	 */
	public static URL getCAEndpoint(HttpServletRequest request) {
		String endpoint = request.getHeader(CA_ENDPOINT);
		if (StringUtils.isNotBlank(endpoint)) {
			try {
				return new URL(endpoint);
			} catch (MalformedURLException e) {
				LOGGER.warn("invalid {} header: {}", CA_ENDPOINT, endpoint);
			}
		}
		return null;
	}

	/**
	 * @return "?" and the request's query string, or "" when it has none
	 */
	public static String buildQueryString(HttpServletRequest request) {
		String qs = request.getQueryString();
		return StringUtils.isEmpty(qs) ? "" : "?" + qs;
	}

	/**
	 * Copies the headers of the client's last response, but the hop-by-hop headers and
	 * Content-Length, to the servlet response.
	 */
	public static void copyResponseHeaders(RESTClient client, HttpServletResponse response) throws IOException {
		Set<String> copied = new HashSet<>();
		for (Header header : client.getResponseHeaders()) {
			String name = header.getName();
			if (hopByHopHeaders.containsHeader(name) || "Content-Length".equalsIgnoreCase(name)) {
				continue;
			}
			if (copied.add(name.toLowerCase())) {
				response.setHeader(name, header.getValue());
			} else {
				response.addHeader(name, header.getValue());
			}
		}
	}

	/**
	 * @return a new random XSRF token
	 */
	public static String generateNewXSRFToken() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		return token.toString();
	}

	/**
	 * @return the value encoded for a query string, as UTF-8
	 */
	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the path with each segment percent-encoded and the slashes kept
	 */
	public static String encodePathInfo(String pathInfo) {
		StringBuilder sb = new StringBuilder();
		String[] segments = pathInfo.split("/", -1);
		for (int i = 0; i < segments.length; i++) {
			if (i > 0) {
				sb.append('/');
			}
			sb.append(UrlEscapers.urlPathSegmentEscaper().escape(segments[i]));
		}
		return sb.toString();
	}
}
