package com.ibm.bi.health;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.servlets.HealthCheckServlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Registers a health check under contextName in the webapp's one HealthCheckRegistry, the one
 * HealthCheckServlet serves, and takes it out again when the webapp stops.
 *
 */
public class HealthContextListener implements ServletContextListener
{
	/** Name the check is registered under when a subclass sets none */
	static final String DEFAULT_NAME = "bi-service";

	protected ServletContext context;
	protected String contextName;

	@Override
	public void contextInitialized(ServletContextEvent ctxEvent)
	{
		context = ctxEvent.getServletContext();
		if (contextName == null)
		{
			contextName = DEFAULT_NAME;
		}
		getRegistry(context).register(contextName, getHealthCheck());
	}

	@Override
	public void contextDestroyed(ServletContextEvent ctxEvent)
	{
		// A listener whose service was disabled never initialised and has nothing to take out.
		if (context != null)
		{
			getRegistry(context).unregister(contextName);
		}
	}

	/**
	 * @return the check to register; none by default
	 */
	protected HealthCheck getHealthCheck()
	{
		return null;
	}

	/**
	 * The registry lives in the servlet context attribute HealthCheckServlet reads; the first
	 * listener creates it. A registry runs @Async checks on its own schedule.
	 */
	static synchronized HealthCheckRegistry getRegistry(ServletContext context)
	{
		HealthCheckRegistry registry = (HealthCheckRegistry) context.getAttribute(HealthCheckServlet.HEALTH_CHECK_REGISTRY);
		if (registry == null)
		{
			registry = new HealthCheckRegistry();
			context.setAttribute(HealthCheckServlet.HEALTH_CHECK_REGISTRY, registry);
		}
		return registry;
	}
}
