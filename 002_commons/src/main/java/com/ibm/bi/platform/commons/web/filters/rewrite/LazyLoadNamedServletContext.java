package com.ibm.bi.platform.commons.web.filters.rewrite;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet context wrapper that looks up a named context when it needs it.
 */
public class LazyLoadNamedServletContext extends DelegatingServletContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(LazyLoadNamedServletContext.class);

    private final String contextName;
    private final ServletContext originalContext;
    private boolean gotNamedContext = false;

    /**
     * constructor
     * 
     * @param originalContext
     *            original context. we need a reference to it because it can get the delegated context.
     * @param contextName name of the context we need to delegate to
     */
    public LazyLoadNamedServletContext(ServletContext originalContext, String contextName) {
        // we will get our context lazily later on
        super(null);

        // Both fields must be assigned before findNamedContext runs, because the lookup reads
        // them.
        this.originalContext = originalContext;
        this.contextName = contextName;

        if (!findNamedContext()) {
            // set to noop until we find the real one
            LOGGER.info("named context {} not found, defaulting to Noop context", contextName);
            // NoopServletContext throws on every call, so until the lookup succeeds callers get an
            // exception naming the context instead of a NullPointerException.
            setDelegate(new NoopServletContext(contextName));
        }
    }

    private boolean findNamedContext() {
        // The servlet API returns null here when the context does not exist or cross-context
        // access is not permitted.
        ServletContext namedContext = originalContext.getContext(contextName);
        if (namedContext != null) {
            LOGGER.info("found context {}", contextName);
            setDelegate(namedContext);
            gotNamedContext = true;
        }
        return gotNamedContext;
    }

    @Override
    protected ServletContext getDelegate() {
        // the named context is missing or not loaded yet
        if (!gotNamedContext) {
            // This runs on every delegated call while the context is missing. Once the context is
            // found the flag stays true and the lookup is never repeated.
            LOGGER.debug("attempt to use context {} that is missing or not yet loaded", contextName);
            // try to find it again
            findNamedContext();
        }
        return super.getDelegate();
    }

}
