/*
 * Wraps a ServletContext and forwards every ServletContext call, with the same arguments and
 * return value, to a delegate held in an AtomicReference that can be replaced at any time with
 * setDelegate. Each forwarding method fetches the delegate through getDelegate at the moment of
 * the call. A subclass that overrides getDelegate therefore changes where every call goes, as the
 * lazy named-context lookup does. The wrapper keeps no servlet state of its own: attributes,
 * listeners and registrations live in whichever delegate was current when the call was made. Being
 * abstract, it is used only through subclasses.
 */
package com.ibm.bi.platform.commons.web.filters.rewrite;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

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
 * Servlet context wrapper that supports delegate switching at runtime.
 * <p>
 * Every method forwards to the current delegate. Use {@code setDelegate} to update the delegate, e.g. when the
 * servlet context to wrap was not available yet.
 * 
 */
public abstract class DelegatingServletContext implements ServletContext {

    /**
     * Holds the current delegate. AtomicReference makes a set in one thread visible to getDelegate
     * in request threads without locking. It may hold null, in which case every forwarded call
     * fails with a NullPointerException on the getDelegate() result.
     */
    private final AtomicReference<ServletContext> servletContext;

    /**
     * constructor. the delegate context may be null at this time and loaded later on as needed using {@code setDelegate}.
     * 
     * @param sc
     *            The delegate context, may be null.
     */
    public DelegatingServletContext(ServletContext sc) {
        // A null argument is accepted here and only fails once a forwarding method runs before
        // setDelegate supplies a context.
        servletContext = new AtomicReference<ServletContext>(sc);
    }

    /**
     * used to update the delegate servlet context, e.g. when it was unavailable before
     * 
     * @param servletContext
     *            The servlet context to delegate to
     */
    @SuppressWarnings("javadoc")
    public void setDelegate(ServletContext servletContext) {
        // Replaces the delegate for all later calls, while a call already running keeps the
        // delegate it read. Nothing is copied across, so an attribute set before the swap stays in
        // the old context and getAttribute afterwards asks the new one.
        this.servletContext.set(servletContext);
    }

    /**
     * Get the delegate. It may be null if it was not set.
     * 
     * @return the delegate context
     */
    protected ServletContext getDelegate() {
        // Single read point for the delegate. Every method below calls it once per call, so
        // overriding it (for example to retry a lookup) affects all of them at once.
        return servletContext.get();
    }

    @Override
        public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
        // Registration calls return the delegate's Dynamic object, so further configuration such
        // as mappings goes straight to the delegate rather than through this wrapper.
        return getDelegate().addFilter(filterName, filterClass);
    }

    @Override
        public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
        return getDelegate().addFilter(filterName, filter);
    }

    @Override
        public FilterRegistration.Dynamic addFilter(String filterName, String className) {
        return getDelegate().addFilter(filterName, className);
    }

    @Override
        public void addListener(Class<? extends EventListener> listenerClass) {
        // Listeners are added to the current delegate only; after setDelegate they are not carried
        // over to the new one.
        getDelegate().addListener(listenerClass);
    }

    @Override
        public void addListener(String className) {
        getDelegate().addListener(className);
    }

    @Override
        public <T extends EventListener> void addListener(T listener) {
        getDelegate().addListener(listener);
    }

    @Override
        public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
        return getDelegate().addServlet(servletName, servletClass);
    }

    @Override
        public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
        return getDelegate().addServlet(servletName, servlet);
    }

    @Override
        public ServletRegistration.Dynamic addServlet(String servletName, String className) {
        return getDelegate().addServlet(servletName, className);
    }

    @Override
        public <T extends Filter> T createFilter(Class<T> clazz) throws ServletException {
        // A checked ServletException from the delegate passes through unchanged; nothing is caught
        // or wrapped here.
        return getDelegate().createFilter(clazz);
    }

    @Override
        public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException {
        return getDelegate().createListener(clazz);
    }

    @Override
        public <T extends Servlet> T createServlet(Class<T> clazz) throws ServletException {
        return getDelegate().createServlet(clazz);
    }

    @Override
        public void declareRoles(String... roleNames) {
        getDelegate().declareRoles(roleNames);
    }

    @Override
        public Object getAttribute(String name) {
        return getDelegate().getAttribute(name);
    }

    @Override
        public Enumeration<String> getAttributeNames() {
        // The Enumeration comes from the delegate and lists only that delegate's attribute names.
        return getDelegate().getAttributeNames();
    }

    @Override
        public ClassLoader getClassLoader() {
        return getDelegate().getClassLoader();
    }

    @Override
        public ServletContext getContext(String uriPath) {
        // Returns the delegate's answer as is; the context found is not wrapped in a
        // DelegatingServletContext.
        return getDelegate().getContext(uriPath);
    }

    @Override
        public String getContextPath() {
        return getDelegate().getContextPath();
    }

    @Override
        public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
        return getDelegate().getDefaultSessionTrackingModes();
    }

    @Override
        public int getEffectiveMajorVersion() {
        // Version numbers describe the current delegate, so they may change after setDelegate.
        return getDelegate().getEffectiveMajorVersion();
    }

    @Override
        public int getEffectiveMinorVersion() {
        return getDelegate().getEffectiveMinorVersion();
    }

    @Override
        public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
        return getDelegate().getEffectiveSessionTrackingModes();
    }

    @Override
        public FilterRegistration getFilterRegistration(String filterName) {
        return getDelegate().getFilterRegistration(filterName);
    }

    @Override
        public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
        return getDelegate().getFilterRegistrations();
    }

    @Override
        public String getInitParameter(String name) {
        return getDelegate().getInitParameter(name);
    }

    @Override
        public Enumeration<String> getInitParameterNames() {
        return getDelegate().getInitParameterNames();
    }

    @Override
        public JspConfigDescriptor getJspConfigDescriptor() {
        return getDelegate().getJspConfigDescriptor();
    }

    @Override
        public int getMajorVersion() {
        return getDelegate().getMajorVersion();
    }

    @Override
        public String getMimeType(String file) {
        return getDelegate().getMimeType(file);
    }

    @Override
        public int getMinorVersion() {
        return getDelegate().getMinorVersion();
    }

    @Override
        public RequestDispatcher getNamedDispatcher(String name) {
        return getDelegate().getNamedDispatcher(name);
    }

    @SuppressWarnings("deprecation")
    @Override
        public String getRealPath(String path) {
        return getDelegate().getRealPath(path);
    }

    @Override
        public RequestDispatcher getRequestDispatcher(String path) {
        return getDelegate().getRequestDispatcher(path);
    }

    @Override
        public URL getResource(String path) throws MalformedURLException {
        // A MalformedURLException raised by the delegate for a bad path reaches the caller
        // directly.
        return getDelegate().getResource(path);
    }

    @Override
        public InputStream getResourceAsStream(String path) {
        return getDelegate().getResourceAsStream(path);
    }

    @Override
        public Set<String> getResourcePaths(String path) {
        return getDelegate().getResourcePaths(path);
    }

    @Override
        public String getServerInfo() {
        return getDelegate().getServerInfo();
    }

    /**
     * Deprecated API members are forwarded like the rest; the annotation only silences the
     * compiler warning for them.
     */
    @SuppressWarnings("deprecation")
    @Override
        public Servlet getServlet(String name) throws ServletException {
        return getDelegate().getServlet(name);
    }

    @Override
        public String getServletContextName() {
        return getDelegate().getServletContextName();
    }

    @SuppressWarnings("deprecation")
    @Override
        public Enumeration<String> getServletNames() {
        return getDelegate().getServletNames();
    }

    @Override
        public ServletRegistration getServletRegistration(String servletName) {
        return getDelegate().getServletRegistration(servletName);
    }

    @Override
        public Map<String, ? extends ServletRegistration> getServletRegistrations() {
        return getDelegate().getServletRegistrations();
    }

    @SuppressWarnings("deprecation")
    @Override
        public Enumeration<Servlet> getServlets() {
        return getDelegate().getServlets();
    }

    @Override
        public SessionCookieConfig getSessionCookieConfig() {
        return getDelegate().getSessionCookieConfig();
    }

    @Override
        public void log(Exception exception, String message) {
        // Arguments keep this overload's order, exception first. The delegate does the logging, so
        // these calls also fail while the delegate is null.
        getDelegate().log(exception, message);
    }

    @Override
        public void log(String message, Throwable throwable) {
        getDelegate().log(message, throwable);
    }

    @Override
        public void log(String message) {
        getDelegate().log(message);
    }

    @Override
        public void removeAttribute(String name) {
        getDelegate().removeAttribute(name);
    }

    @Override
        public void setAttribute(String name, Object value) {
        getDelegate().setAttribute(name, value);
    }

    @Override
        public boolean setInitParameter(String name, String value) {
        // Returns the delegate's boolean, which under the Servlet API is false when a parameter
        // with that name already exists.
        return getDelegate().setInitParameter(name, value);
    }

    @Override
        public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
        // The given Set is handed to the delegate as is, with no copy made here.
        getDelegate().setSessionTrackingModes(sessionTrackingModes);
    }
}
