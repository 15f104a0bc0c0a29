/*
 * Tags each request with a rising id, then either serves it locally, with this server's affinity
 * header, or hands it to a LoadBalancingRequestHandler that runs on the request's async context.
 * dontLoadBalance makes that choice from the path info and the X-CA-LB, X-CA-Affinity and
 * X-CA-Routing headers. init must run before requests arrive: it initializes the client pool and
 * may replace the exclusion pattern from configuration. Every handler this filter creates shares
 * its server list and client pool, and destroy releases both.
 */
package com.ibm.bi.platform.commons.web.filters;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.platform.commons.http.BIHttpClientPool;
import com.ibm.bi.platform.commons.web.filters.loadbalancer.CAServerList;
import com.ibm.bi.platform.commons.web.filters.loadbalancer.LoadBalancingRequestHandler;
import com.ibm.bi.platform.commons.web.filters.loadbalancer.Server;
import com.ibm.bi.platform.commons.web.filters.loadbalancer.ServerList;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.AsyncContext;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load balancing filter. Use asynchronous operations to process requests and responses.
 */
public class LoadBalancingFilter implements Filter {

    /** Logger instance for this class. */
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadBalancingFilter.class);

    public static final String REQUEST_ID_ATTRIBUTE = "reqId";
    
    /**
     * Used both as the starting pattern and as the configuration default; for example "/a/health",
     * "/v1/ping" and "/v1/disp/x" all match and stay local.
     */
    private static String DEFAULT_EXCLUSION_PATTERN = ".*/health$|.*v1/(ping|disp)(/.*)?";

    /** The pattern for requests that should not be processed by this filter. */
    private Pattern excludePattern = Pattern.compile(DEFAULT_EXCLUSION_PATTERN);

    /** A thread safe id counter, giving each request an id for tracing. */
    private static final AtomicLong reqId = new AtomicLong(0);

    /** The HTTP client pool used by filter. */
    private BIHttpClientPool clientPool = new BIHttpClientPool();

    private ServerList serverList;

    /**
     * Constructs a new load balancing filter
     */
    public LoadBalancingFilter() {
        // The no-argument CAServerList reads the server list from configuration and, when it gets
        // an executor, schedules its server checks every 10 seconds.
        this(new CAServerList());
    }

    /**
     * Constructs a new load balancing filter that uses the given server list.
     * 
     * @param caServerList the serverlist to use.
     */
    public LoadBalancingFilter(CAServerList caServerList) {
        
        serverList = caServerList;
    }
    
    /** {@inheritDoc} */
    @Override
    public void destroy() {
        // The server list stops its executor only when that executor is not container-managed.
        serverList.shutdown();
        try {
            clientPool.getClient().close();
        } catch (IOException e) {
            LOGGER.error("Failed to close the HTTP client pool: {}", e.getMessage());
        }
    }
    
    /**
     * Tags the request with an id. Requests that are not load balanced get the local
     * affinity header and are passed down the chain; all others are load balanced
     * asynchronously.
     * 
     * {@inheritDoc}
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
            throws IOException, ServletException {

        // The counter is static, so ids are unique across all filter instances; the first request
        // gets 0.
        request.setAttribute(REQUEST_ID_ATTRIBUTE, reqId.getAndIncrement());
        
        long start = System.currentTimeMillis();
        if (dontLoadBalance((HttpServletRequest) request)) {
            setAffinityHeader((HttpServletRequest) request, (HttpServletResponse) response);
            chain.doFilter(request, response);
        } else {
            LOGGER.trace("Start : {}, {}", request.getAttribute(REQUEST_ID_ATTRIBUTE), start);
            loadBalanceRequest(request, response);
        }
    }

    private void setAffinityHeader(HttpServletRequest request,
            HttpServletResponse response) {
        String aff = Long.toString(Server.getLocalID());
        response.setHeader("X-CA-Affinity", aff);
        request.setAttribute("serverID", aff);
    }

    /**
     * The order of checks matters: "/v1/serverlist" is always balanced, even with X-CA-LB set. For
     * example, "/v1/ping" with X-CA-Affinity 3 stays local because the exclusion pattern matches
     * first. A request with neither an affinity nor a routing header is also served locally.
     */
    boolean dontLoadBalance(HttpServletRequest request) {
        if ("/v1/serverlist".equals(request.getPathInfo())) {
            return false;
        }
        if (request.getHeader("X-CA-LB") != null) {
            return true;
        }
        String pi = request.getPathInfo();
        // Null or empty path info skips the pattern test.
        if (StringUtils.isNotEmpty(pi) && excludePattern.matcher(pi).matches()) {
            return true;
        }
        if (request.getHeader("X-CA-Affinity") == null
            && request.getHeader("X-CA-Routing") == null) {
            return true;
        }
        return false;
    }

    protected void loadBalanceRequest(ServletRequest request, ServletResponse response) {
        
        HttpServletRequest servletRequest = (HttpServletRequest) request;
        HttpServletResponse servletResponse = (HttpServletResponse) response;
        // The handler answers the client through this async context, so doFilter returns without
        // waiting for the backend server.
        AsyncContext asyncCtx = getAsyncContext(servletRequest, servletResponse);
        LoadBalancingRequestHandler handler = new LoadBalancingRequestHandler(serverList, clientPool);
        handler.setAsyncContext(asyncCtx);
        asyncCtx.start(handler);
    }
    
    private AsyncContext getAsyncContext(HttpServletRequest req,
            HttpServletResponse resp) {
        // An async context that is already started is reused instead of starting another.
        if (req.isAsyncStarted()) {
            return req.getAsyncContext();
        } else {
            AsyncContext ctx = req.startAsync(req, resp);
            // A timeout of 0 means the container never times out the async request.
            ctx.setTimeout(0);
            return ctx;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void init(FilterConfig fConfig) throws ServletException {

        clientPool.initialize(false);
        String exclude = 
            ConfigurationPropertyFactory.getInstance().getStringProperty(
                    "bi-loadbalancer.exclusionPattern",
                    DEFAULT_EXCLUSION_PATTERN).get();
        // An empty configured value keeps the default pattern.
        if (StringUtils.isNotEmpty(exclude)) {
            setExcludePattern(exclude);
        }
        
        LOGGER.info("LoadBalancingFilter initialized");
    }

    private void setExcludePattern(String exclude) {

        try {
            // On a syntax error the previous pattern stays in effect and the error is only logged.
            excludePattern = Pattern.compile(exclude);
        } catch (PatternSyntaxException e) {
            LOGGER.error("Invalid exclusion pattern: {}", exclude);
        }

    }
}
