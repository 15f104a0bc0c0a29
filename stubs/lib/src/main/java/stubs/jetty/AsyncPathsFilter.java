/*
 * Glue for the stand-in servlet container, Jetty 9.4. Once the dispatch that started async
 * processing returns, Jetty resets the request's servlet context, context path, servlet path and
 * path info, while a
 * task started with AsyncContext.start (AsyncFilter, LoadBalancingFilter) may still be reading
 * them. Mapped first in web.xml, this filter hands the chain a request that, while async
 * processing is on, answers the context and paths of the dispatch that started it.
 */
package stubs.jetty;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class AsyncPathsFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        chain.doFilter(new PathsRequest((HttpServletRequest) request), response);
    }

    @Override
    public void destroy() {
    }

    /** Keeps the context and paths of its dispatch for async processing. */
    static class PathsRequest extends HttpServletRequestWrapper {

        private final ServletContext servletContext;
        private final String contextPath;
        private final String servletPath;
        private final String pathInfo;

        PathsRequest(HttpServletRequest request) {
            super(request);
            servletContext = request.getServletContext();
            contextPath = request.getContextPath();
            servletPath = request.getServletPath();
            pathInfo = request.getPathInfo();
        }

        @Override
        public ServletContext getServletContext() {
            return isAsyncStarted() ? servletContext : super.getServletContext();
        }

        @Override
        public String getContextPath() {
            return isAsyncStarted() ? contextPath : super.getContextPath();
        }

        @Override
        public String getServletPath() {
            return isAsyncStarted() ? servletPath : super.getServletPath();
        }

        @Override
        public String getPathInfo() {
            return isAsyncStarted() ? pathInfo : super.getPathInfo();
        }
    }
}
