/*
 * Stands in for a ServletContext that is not available. Every ServletContext method calls one
 * private helper that throws a RuntimeException naming the missing context, so no call ever
 * returns normally or changes state. The only state is the context name, used solely for that
 * message. A DelegatingServletContext subclass can hold it as its delegate, so that early callers
 * get a descriptive error instead of a NullPointerException until a real context replaces it.
 */
package com.ibm.bi.platform.commons.web.filters.rewrite;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

/**
 * Placeholder servlet context used until an actual context is loaded.
 * Every method throws a RuntimeException.
 * 
 */
public class NoopServletContext implements ServletContext {

    /**
     * Used only to build the exception message; a null name still works and prints as null through
     * string concatenation.
     */
    private final String contextName;

    /**
     * constructor
     * 
     * @param contextName name of the missing context
     */
    public NoopServletContext(String contextName) {
        this.contextName = contextName;
    }

    /**
     * Declared void, so the compiler cannot tell that it always throws. That is why each caller
     * below still ends with a return that never executes.
     */
    private void notImplemented() {
        // The exception is unchecked, so it escapes methods that declare only ServletException or
        // MalformedURLException, and a caller catching just those checked types will not stop it.
        // For a context named reports, the message reads: servlet context reports does not exist
        // or is not loaded.
        throw new RuntimeException("servlet context " + contextName + " does not exist or is not loaded.");
    }

    @Override
        public FilterRegistration.Dynamic addFilter(String filterName, String className) {
        notImplemented();
        // Unreachable; present only so the method compiles with a return value.
        return null;
    }

    @Override
        public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
        notImplemented();
        return null;
    }

    @Override
        public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
        notImplemented();
        return null;
    }

    @Override
        public void addListener(String className) {
        notImplemented();
    }

    @Override
        public <T extends EventListener> void addListener(T t) {
        notImplemented();
    }

    @Override
        public void addListener(Class<? extends EventListener> listenerClass) {
        notImplemented();
    }

    @Override
        public ServletRegistration.Dynamic addServlet(String servletName, String className) {
        notImplemented();
        return null;
    }

    @Override
        public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
        notImplemented();
        return null;
    }

    @Override
        public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
        notImplemented();
        return null;
    }

    @Override
        public <T extends Filter> T createFilter(Class<T> c) throws ServletException {
        // Declares ServletException but never throws it; the failure is the RuntimeException from
        // notImplemented.
        notImplemented();
        return null;
    }

    @Override
        public <T extends EventListener> T createListener(Class<T> c) throws ServletException {
        notImplemented();
        return null;
    }

    @Override
        public <T extends Servlet> T createServlet(Class<T> c) throws ServletException {
        notImplemented();
        return null;
    }

    @Override
        public void declareRoles(String... roleNames) {
        notImplemented();
    }

    @Override
        public Object getAttribute(String name) {
        // Attribute reads fail too rather than returning null, so callers cannot mistake a missing
        // context for a missing attribute.
        notImplemented();
        return null;
    }

    @Override
        public Enumeration<String> getAttributeNames() {
        notImplemented();
        return null;
    }

    @Override
        public ClassLoader getClassLoader() {
        notImplemented();
        return null;
    }

    @Override
        public ServletContext getContext(String uripath) {
        // Even looking up another context fails; no lookup is attempted.
        notImplemented();
        return null;
    }

    @Override
        public String getContextPath() {
        notImplemented();
        return null;
    }

    @Override
        public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
        notImplemented();
        return null;
    }

    @Override
        public int getEffectiveMajorVersion() {
        notImplemented();
        // Zero is never returned; the version getters fail like every other method.
        return 0;
    }

    @Override
        public int getEffectiveMinorVersion() {
        notImplemented();
        return 0;
    }

    @Override
        public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
        notImplemented();
        return null;
    }

    @Override
        public FilterRegistration getFilterRegistration(String filterName) {
        notImplemented();
        return null;
    }

    @Override
        public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
        notImplemented();
        return null;
    }

    @Override
        public String getInitParameter(String name) {
        notImplemented();
        return null;
    }

    @Override
        public Enumeration<String> getInitParameterNames() {
        notImplemented();
        return null;
    }

    @Override
        public JspConfigDescriptor getJspConfigDescriptor() {
        notImplemented();
        return null;
    }

    @Override
        public int getMajorVersion() {
        notImplemented();
        return 0;
    }

    @Override
        public String getMimeType(String file) {
        notImplemented();
        return null;
    }

    @Override
        public int getMinorVersion() {
        notImplemented();
        return 0;
    }

    @Override
        public RequestDispatcher getNamedDispatcher(String name) {
        notImplemented();
        return null;
    }

    /**
     * Path lookups such as this one and the resource methods below fail before reading the
     * argument, so a null path gives the same exception.
     */
    @Override
        public String getRealPath(String path) {
        notImplemented();
        return null;
    }

    @Override
        public RequestDispatcher getRequestDispatcher(String path) {
        notImplemented();
        return null;
    }

    @Override
        public URL getResource(String path) throws MalformedURLException {
        notImplemented();
        return null;
    }

    @Override
        public InputStream getResourceAsStream(String path) {
        notImplemented();
        return null;
    }

    @Override
        public Set<String> getResourcePaths(String path) {
        notImplemented();
        return null;
    }

    @Override
        public String getServerInfo() {
        notImplemented();
        return null;
    }

    @Override
        public Servlet getServlet(String name) throws ServletException {
        notImplemented();
        return null;
    }

    @Override
        public String getServletContextName() {
        notImplemented();
        return null;
    }

    @Override
        public Enumeration<String> getServletNames() {
        // Enumeration getters fail instead of returning an empty enumeration.
        notImplemented();
        return null;
    }

    @Override
        public ServletRegistration getServletRegistration(String servletName) {
        notImplemented();
        return null;
    }

    @Override
        public Map<String, ? extends ServletRegistration> getServletRegistrations() {
        notImplemented();
        return null;
    }

    @Override
        public Enumeration<Servlet> getServlets() {
        notImplemented();
        return null;
    }

    @Override
        public SessionCookieConfig getSessionCookieConfig() {
        notImplemented();
        return null;
    }

    @Override
        public void log(String msg) {
        // Logging also throws, so code that logs an error through this context gets a second
        // exception in place of the log entry.
        notImplemented();
    }

    @Override
        public void log(Exception exception, String msg) {
        notImplemented();
    }

    @Override
        public void log(String message, Throwable throwable) {
        notImplemented();
    }

    @Override
        public void removeAttribute(String name) {
        notImplemented();
    }

    @Override
        public void setAttribute(String name, Object object) {
        // Writes are rejected with the same exception and nothing is stored, so a real context set
        // later starts without these attributes.
        notImplemented();
    }

    @Override
        public boolean setInitParameter(String name, String value) {
        notImplemented();
        // Never returns false, which would otherwise mean the parameter already existed.
        return false;
    }

    @Override
        public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
        // Like every other override, it throws before touching the given set.
        notImplemented();
    }

}
