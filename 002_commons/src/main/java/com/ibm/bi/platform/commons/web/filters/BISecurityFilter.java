package com.ibm.bi.platform.commons.web.filters;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.ibm.bi.platform.commons.http.util.LocalAddresses;
import com.ibm.bi.platform.commons.security.PassportValidator;
import com.ibm.bi.platform.commons.web.BIRequestWrapper;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BISecurityFilter checks for the existence of a valid passport on each secured path to ensure the
 * path is authorized. If the passport is missing or expired the request is rejected with status 441
 * ("Unauthorized - Authentication required."). URLs matching the ignoreURLPattern init parameter
 * skip the passport check.
 * <p>
 * After a successful passport check the filter also performs XSRF validation, comparing the
 * XSRF-TOKEN cookie with the X-XSRF-TOKEN header.
 * <p>
 * Requests carrying a valid trust token are passed through without these checks.
 */
public class BISecurityFilter implements Filter {

    private static Logger LOGGER = LoggerFactory.getLogger(BISecurityFilter.class);

    private String ignorePassportCheckURLPattern;
    private String ignoreXSRFCheckURLPattern;
    private String ignoreXSRFCheckOnGetURLPattern;

    private static final String CAM_PASSPORT = "cam_passport";
    private static final String INIT_PARAM_IGNORE_URL_PATTERN = "ignoreURLPattern";
    private static final String INIT_PARAM_IGNORE_XSRF_CHECK = "ignoreXSRFCheck";
    private static final String INIT_PARAM_IGNORE_XSRF_CHECK_ON_GET = "ignoreXSRFCheckOnGet";
    // error code 441 indicates "Unauthorized - Authentication Required"
    static final String UNAUTHORIZED = "Unauthorized - Authentication required.";
    private static boolean api_docs = Boolean.getBoolean("api-docs");
    private static boolean disableXsrfCheck = Boolean.getBoolean("disableXSRFCheck");
    private static boolean disableXsrfForLocal = Boolean.getBoolean("disableXsrfForLocal");
    private static boolean disableBiSecurityFilter = Boolean.getBoolean("disable-bisecurityfilter");

    private final Set<String> allowedMethods = new HashSet<>();

    private RESTClientFactory rcFactory;
    private PassportValidator passportValidator;

    public BISecurityFilter() {
        allowedMethods.addAll(Arrays.asList("OPTIONS", "HEAD"));
    }

    /**
     * Initialize the filter and store the ignoreURLPattern. Urls that match the ignoreURLPattern
     * will not be checked for token authentication or authorization. If you need to change this
     * pattern, do so in the web.xml and not here.
     */
    @Override
    public void init(FilterConfig fConfig) throws ServletException {
        // setup a REST Client
        rcFactory = RESTClientFactory.getInstance();
        String cp = fConfig.getServletContext().getContextPath();
        rcFactory.startup(StringUtils.isNotEmpty(cp) ? cp.substring(1) : null);

        ignorePassportCheckURLPattern = fConfig.getInitParameter(INIT_PARAM_IGNORE_URL_PATTERN);
        ignoreXSRFCheckURLPattern = fConfig.getInitParameter(INIT_PARAM_IGNORE_XSRF_CHECK);
        ignoreXSRFCheckOnGetURLPattern = fConfig.getInitParameter(INIT_PARAM_IGNORE_XSRF_CHECK_ON_GET);

        passportValidator = new PassportValidator(rcFactory, ConfigurationPropertyFactory.getInstance());
        LOGGER.info("BISecurityFilter initialized.");
    }

    @Override
    public void destroy() {
        // Do nothing
    }

    void setIgnorePassportCheckURLPattern(String theIgnorePassportCheckURLPattern) {
        this.ignorePassportCheckURLPattern = theIgnorePassportCheckURLPattern;
    }

    void setIgnoreXSRFCheckURLPattern(String theIgnoreXSRFCheckURLPattern) {
        this.ignoreXSRFCheckURLPattern = theIgnoreXSRFCheckURLPattern;
    }

    void setIgnoreXSRFCheckOnGetURLPattern(String theIgnoreXSRFCheckOnGetURLPattern) {
        this.ignoreXSRFCheckOnGetURLPattern = theIgnoreXSRFCheckOnGetURLPattern;
    }

    static void setApiDocs(boolean api_docs) {
        BISecurityFilter.api_docs = api_docs;
    }

    static void setDisableXsrfCheck(boolean disableXsrfCheck) {
        BISecurityFilter.disableXsrfCheck = disableXsrfCheck;
    }

    void setDisableBiSecurityFilter(boolean disableBisecurityfilter) {
        disableBiSecurityFilter = disableBisecurityfilter;
    }

    /**
     * Checks for a valid auth token and, unless disabled, a valid XSRF token. No request or
     * response wrapping is done here.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;

        // skip the checks when the filter is disabled or the request carries a valid trust token
        if (!isBiSecurityFilterDisabled() && !isRequestTrusted(req)) {
            // check for valid authentication and authorization. If not good we exit.
            if (!doAuthValidation(req, resp)) {
                return;
            }
            if (!isXsrfCheckDisabled(req)) {
                if (!doXSRFValidation(req, resp)) {
                    return;
                }
            }
        }

        chain.doFilter(req, resp);
    }

    PassportValidator getPassportValidator() {
        return passportValidator;
    }

    /*
     * check if filter should be disabled
     */
    boolean isBiSecurityFilterDisabled() {
        return disableBiSecurityFilter;
    }

    /*
     * check if XSRF check should be disabled
     */
    boolean isXsrfCheckDisabled(HttpServletRequest req) {

        // check if the disable setting is set
        if (disableXsrfCheck) {
            return true;
        }

        // if api docs is enabled, we check if the request is a swagger request and
        // disable xsrf check if it is
        if (api_docs && isSwaggerRequest(req)) {
            return true;
        }

        // check if the disableXsrfForLocal parameter is set
        // and if there is no referer header and remote address is local.
        if (disableXsrfForLocal && req.getHeader("Referer") == null && LocalAddresses.isLocal(req.getRemoteAddr())) {
            return true;
        }

        return false;
    }

    /*
    * Check if the request is a trusted request
    */
    @SuppressWarnings("deprecation")
    public static boolean isRequestTrusted(HttpServletRequest req) {
        String trustToken = req.getHeader("X-CA-Authorization");
        if (StringUtils.isNotBlank(trustToken)) {
            try {
                return JCAMCrypto.createTrustedRequestSession().verifyToken(trustToken);
            } catch (CAMCryptoException e) {
                LOGGER.error("exception at verifying trust token: {}", e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /*
     * check if it is a swagger request
     */
    boolean isSwaggerRequest(HttpServletRequest req) {
        String pathInfo = req.getPathInfo();
        String referer = req.getHeader("Referer");
        // only a page of this server counts: a cross-site page chooses its own address
        return (StringUtils.startsWith(referer, req.getScheme() + "://" + req.getHeader("Host") + "/") && referer.contains("/api-docs/")) ||
                (StringUtils.isNotEmpty(pathInfo) && pathInfo.contains("/api-docs"));
    }

    /*
     * do auth check
     */
    boolean doAuthValidation(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        int status = checkForPassportValidity(req, resp);
        switch (status) {
            case PassportValidator.PASSPORT_EXPIRED:
                LOGGER.warn("auth validation: Received passport, passport is expired.");
                resp.sendError(441, UNAUTHORIZED);
                return false;
            case PassportValidator.PASSPORT_EMPTY:
                LOGGER.trace("auth validation: Not received passport.");
                resp.sendError(441, UNAUTHORIZED);
                return false;
            case PassportValidator.PASSPORT_OK:
                LOGGER.trace("auth validation: Validated passport.");
                return true;
            default:
                LOGGER.warn("auth validation: Received passport, failed at validating passport.");
                resp.sendError(status);
                return false;
        }
    }

    /**
     * This method does XSRF validation as follows:
     * - If a request to an ignored path is sent and there is not an XSRF cookie set then
     * one is generated and sent with the response
     * - If a request is sent and there is no XSRF cookie it is rejected with a 403 Forbidden,
     * unless the request is a GET and a CAM passport is not being supplied with the request,
     * or the GET matches the ignoreXSRFCheckOnGet pattern.
     * - If a request is sent with both an XSRF cookie and header and the values do not match it is rejected
     * - If a request has an XSRF cookie but no header it is rejected, unless it is a GET matching
     * the ignoreXSRFCheckOnGet pattern
     *
     * @param req  The request
     * @param resp The response
     * @return Returns true if the validation is successful or false if it is not
     */
    boolean doXSRFValidation(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        StringBuffer requestURL = req.getRequestURL();            //for debugging
        String xsrfToken = ((BIRequestWrapper) req).getCookieValue("XSRF-TOKEN");
        String requestURI = req.getRequestURI();

        // For ignored paths we send back an XSRF-Token cookie if there is none
        if (checkURLMatch(ignoreXSRFCheckURLPattern, requestURI)) {

            if (xsrfToken == null) {
                String newXsrfToken = HttpUtils.generateNewXSRFToken();
                Cookie xsrfTokenCookie = new Cookie("XSRF-TOKEN", newXsrfToken);
                resp.addCookie(xsrfTokenCookie);
            }

            // Request was successful so pass it on to the next filter
            return true;
        }

        String httpMethod = req.getMethod();

        // XSRF not supplied. This is only okay in certain limited circumstances
        if (xsrfToken == null) {
            return processMissingXSRFCookie(req, resp, requestURL, requestURI, httpMethod);
        }

        return processXSRFCookie(req, resp, requestURL, requestURI, xsrfToken, httpMethod);
    }

    private boolean processMissingXSRFCookie(HttpServletRequest req, HttpServletResponse resp,
                                             StringBuffer requestURL, String requestURI, String httpMethod) throws IOException {
        // If we have a GET request and no cam_passport cookie we are good and need to send one back... Else we're hosed
        if (httpMethod.equalsIgnoreCase("GET")) {
            String camPassport = ((BIRequestWrapper) req).getCookieValue(CAM_PASSPORT);

            if (camPassport == null) {
                String newXsrfToken = HttpUtils.generateNewXSRFToken();
                Cookie xsrfTokenCookie = new Cookie("XSRF-TOKEN", newXsrfToken);
                resp.addCookie(xsrfTokenCookie);

                // Request was successful so pass it on to the next filter
                return true;
            }

            // GETs matching the ignore-on-GET pattern may come without XSRF cookie and header
            if (checkURLMatch(ignoreXSRFCheckOnGetURLPattern, requestURI)) {
                return true;
            }

            LOGGER.error("XSRF: XSRF-Token does not exist for GET request and cam_passport is not null");
            LOGGER.error("   requestURL: " + requestURL.toString());
            return rejectRequest(resp);
        }

        LOGGER.error("XSRF: XSRF-Token does not exist for method " + httpMethod);
        LOGGER.error("   requestURL: " + requestURL.toString());
        return rejectRequest(resp);
    }

    private boolean processXSRFCookie(HttpServletRequest req, HttpServletResponse resp,
                                      StringBuffer requestURL, String requestURI, String xsrfToken, String httpMethod) throws IOException {
        Enumeration<String> xsrfHeaders = req.getHeaders("X-XSRF-TOKEN");

        // XSRF header is mandatory for everything but a GET for the ignored pattern
        try {
            String xsrfHeader = xsrfHeaders.nextElement();
            if (xsrfHeader.equals(xsrfToken)) {
                // Request was successful so pass it on to the next filter
                return true;
            }

            LOGGER.error("XSRF: Cookie and header exist but are different");
            LOGGER.error("   requestURL: " + requestURL.toString());
            return rejectRequest(resp);
        } catch (NoSuchElementException e) {
            // if this is a ignorable GET
            if (httpMethod.equalsIgnoreCase("GET") && checkURLMatch(ignoreXSRFCheckOnGetURLPattern, requestURI)) {
                return true;
            }

            LOGGER.error("XSRF: Cookie exists but header does not");
            LOGGER.error("   requestURL: " + requestURL.toString());
            return rejectRequest(resp);
        }
    }

    private boolean rejectRequest(HttpServletResponse resp) throws IOException {
        // if we get here either the cookie or the header is missing or they differ - this is NOT OK.
        resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
        resp.addHeader("X-BI-XSRF", "Rejected"); // Informational header for debugging
        resp.getWriter().write("Forbidden");
        return false;
    }

    private boolean checkURLMatch(String regEx, String url) {
        return regEx != null && url != null && url.matches(regEx);
    }

    /**
     * Checks to see if this url is checked for token authentication. If the url is matched, then we skip
     * the token authentication and authorization check.
     *
     * @param url The url you want to check.
     * @return true if the given url matches the ignoreURLPattern.
     */
    private boolean isURLIgnored(String url) {
        return ignorePassportCheckURLPattern != null && url != null && url.matches(ignorePassportCheckURLPattern);
    }

    private int checkForPassportValidity(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {

        String requestURI = req.getRequestURI();
        int result = -1;

        if (isURLIgnored(requestURI)) {
            result = PassportValidator.PASSPORT_OK;
        } else {
            result = getPassportValidator().checkPassportValidity(req, resp);
        }

        return result;
    }

}
