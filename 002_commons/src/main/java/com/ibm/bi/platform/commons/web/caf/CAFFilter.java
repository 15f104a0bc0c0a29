/*
 * Servlet filter that, for GET requests looking XSS-encoded while checking is enabled, replaces
 * the request with a CAFRequestWrapper. The wrapper decodes the parameters as soon as it is built.
 * If any value failed to decode, the filter answers 400 with the wrapper's message and stops the
 * chain; otherwise the chain continues with the wrapped or original request.
 */
package com.ibm.bi.platform.commons.web.caf;

import com.ibm.bi.config.ConfigurationPropertyFactory;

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

/**
 * Checks for XSS encoding and decodes parameter values using the CAF library
 *
 *
 */
public class CAFFilter implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(CAFFilter.class);

    /**
     * Read once when the filter instance is created, so later changes to the property have no
     * effect; setEnabled overrides it.
     */
    private boolean enabled = Boolean.parseBoolean(
            ConfigurationPropertyFactory.getInstance().getStringProperty("CAF.caf_tpXSSCheckingUsed", "false").get());

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        LOGGER.info("CAFFilter initialized: {}", enabled ? "enabled" : "disabled");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;

        if (isEnabled(httpRequest) && StringUtils.equals("GET", httpRequest.getMethod())) {
            // This must precede wrapping, because the wrapper reads the parameter map in its
            // constructor, and the servlet API ignores a request encoding set after parameters are
            // parsed.
            httpRequest.setCharacterEncoding("UTF-8");
            httpRequest = wrapRequest(httpRequest);
            // The cast holds because httpRequest was just assigned from wrapRequest.
            if (((CAFRequestWrapper)httpRequest).getError()) {
                ((HttpServletResponse)response).sendError(HttpServletResponse.SC_BAD_REQUEST,  ((CAFRequestWrapper)httpRequest).getErrorMessage());
                return;
            }
        }
        // Non-GET requests, and those not marked as encoded, pass through unwrapped.
        chain.doFilter(httpRequest, response);
    }

    /**
     * Package-private so a subclass in this package can supply a different wrapper.
     */
    CAFRequestWrapper wrapRequest(HttpServletRequest httpRequest) {
        return new CAFRequestWrapper(httpRequest);
    }

    private boolean isEnabled(HttpServletRequest httpRequest) {
        if (enabled) {
            // The header's presence with any value enables decoding; the wrapper then reads its
            // value to choose a decoding mode.
            if (httpRequest.getHeader("X-CA-XSSEncoded") != null) {
                return true;
            }

            // Query string may carry encoded values without the header being set
            String qs = httpRequest.getQueryString();
            // A null query string makes contains return false. Paths under /v1/disp are excluded
            // even when XSSSTART appears.
            if (StringUtils.contains(qs, "XSSSTART") && !StringUtils.startsWith(httpRequest.getPathInfo(), "/v1/disp")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void destroy() {
    }
    
    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
