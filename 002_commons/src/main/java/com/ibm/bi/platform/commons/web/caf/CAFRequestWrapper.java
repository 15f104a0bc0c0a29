/*
 * Decodes a request's parameter values through CAFProtector as soon as the wrapper is built,
 * writing each decoded value back into the arrays of the parameter map. All parameter getters then
 * read that map, and getQueryString is rebuilt from it. Without an X-CA-XSSEncoded header of
 * "true", only values already bracketed by XSSSTART...XSSEND are decoded; otherwise every value is
 * bracketed first. A decode failure keeps the original value and records it in the error flag and
 * message that CAFFilter checks.
 */
package com.ibm.bi.platform.commons.web.caf;

import com.norbevia.caf.CAFProtector;
import com.norbevia.caf.common.CAFException;
import com.ibm.bi.platform.commons.http.util.HttpUtils;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps GET requests with XSS-encoded parameters. Parameter values are decoded using the CAF
 * CAFProtector and the query string is rebuilt from the decoded parameters.
 * 
 */
public class CAFRequestWrapper extends HttpServletRequestWrapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(CAFRequestWrapper.class);

    private final HttpServletRequest request;
    private String queryString = null;
    private Map<String, String[]> parameterMap = null;
    /**
     * Each failing value is appended followed by a comma, so a non-empty list ends with a trailing
     * comma.
     */
    private StringBuilder errorMessage = new StringBuilder("Invalid query parameter(s): ");
    private boolean error = false;

    public CAFRequestWrapper(HttpServletRequest request) {
        super(request);
        this.request = request;
        // Decoding runs in the constructor so the error state is ready when CAFFilter checks it
        // right after wrapping.
        decodeParameterMap();
    }

    private void decodeParameterMap() {
        parameterMap = request.getParameterMap();
        decodeParameterValues();
    }

    @Override
    public String getQueryString() {
        // Built lazily from the decoded values and cached. Keys and values are URL-encoded. An
        // empty map leaves it null, so it is rebuilt on every call.
        if (queryString == null && parameterMap != null) {
            StringBuilder sb = new StringBuilder();

            // Every value of a key becomes its own pair. For example, {a:["1","2"], b:["x"]}
            // yields "a=1&a=2&b=x", in the map's iteration order.
            parameterMap.forEach((key, values) -> {
                if (values != null) {
                    for (String value : values) {
                        sb.append(HttpUtils.urlEncode(key)).append("=")
                                .append(HttpUtils.urlEncode(value))
                                .append("&");
                    }
                }
            });
            // The trailing "&" is removed; an empty result keeps queryString null, so a later call
            // rebuilds it.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
                queryString = sb.toString();
            }
        }
        return queryString;
    }

    /**
     * Brackets a value for the decoder: "abc" becomes "XSSSTARTabcXSSEND".
     */
    String wrap(String val) {
        return new StringBuilder("XSSSTART").append(val).append("XSSEND").toString();
    }

    @Override
    public String getParameter(String name) {
        // Only the first value is returned; an empty array is treated like a missing name.
        String[] vals = parameterMap.get(name);
        if (vals != null && vals.length > 0) {
            return vals[0];
        }
        return null;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return parameterMap;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        // The names are copied into a Vector, so the returned enumeration reflects the keys at the
        // moment of the call.
        return new Vector<>(parameterMap.keySet()).elements();
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameterMap.get(name);
    }

    void decodeParameterValues() {
        boolean legacyUrl = isLegacyUrl();
        if (parameterMap != null) {
            parameterMap.forEach((key, values) -> {
                if (values != null && values.length > 0) {
                    for (int i = 0; i < values.length; i++) {
                        if (legacyUrl) {
                            // In legacy mode a value missing either marker is left untouched.
                            if (StringUtils.startsWith(values[i], "XSSSTART") && StringUtils.endsWith(values[i], "XSSEND"))
                                values[i] = decodeParameterValue(values[i]);
                        } else
                            values[i] = decodeParameterValue(wrap(values[i]));
                    }
                }
            });
        }
    }

    private boolean isLegacyUrl() {
        // Legacy mode applies when the header is absent or holds anything other than "true",
        // ignoring case.
        return !Boolean.parseBoolean(request.getHeader("X-CA-XSSEncoded"));
    }

    String decodeParameterValue(String value) {
        StringBuffer sb = new StringBuffer(value.length());
        try {
            // When the decoder reports nothing to decode, the input is returned. In the non-legacy
            // path, that is the bracketed string built by wrap.
            if (!deCaf(value, sb)) {
                return value;
            }
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("{} decoded {} to {}", new Object[] { request.getPathInfo(), value, sb.toString() });
            }
            return sb.toString();
        } catch (CAFException e) {
            LOGGER.error("CAFException", e);
            error = true;
            errorMessage.append(value).append(",");
            return value;
        }
    }

    /**
     * Package-private so the decoder call can be replaced without touching the decoding loop.
     */
    boolean deCaf(String value, StringBuffer buf) throws CAFException {
        return CAFProtector.parseAndDecodeXSSChars(value, buf);
    }

    public boolean getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage.toString();
    }

}
