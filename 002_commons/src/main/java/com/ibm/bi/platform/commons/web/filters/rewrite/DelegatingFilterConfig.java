package com.ibm.bi.platform.commons.web.filters.rewrite;

import java.util.Enumeration;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

/**
 * Filter config wrapper: every method forwards to the wrapped config. Subclasses override
 * {@code getServletContext} to hand the filter a wrapped servlet context.
 */
public abstract class DelegatingFilterConfig implements FilterConfig {

    private final FilterConfig filterConfig;

    /**
     * constructor.
     * 
     * @param config
     *            The config to delegate to
     */
    public DelegatingFilterConfig(FilterConfig config) {
        filterConfig = config;
    }

    @Override
        public String getFilterName() {
        return filterConfig.getFilterName();
    }

    @Override
        public ServletContext getServletContext() {
        return filterConfig.getServletContext();
    }

    @Override
        public String getInitParameter(String name) {
        return filterConfig.getInitParameter(name);
    }

    @Override
        public Enumeration<String> getInitParameterNames() {
        return filterConfig.getInitParameterNames();
    }
}
