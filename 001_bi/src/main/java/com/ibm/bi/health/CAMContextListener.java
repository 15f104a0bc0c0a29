/*
 * Registers a health check under the fixed name cam-service that probes the p2pd CAM ping path.
 */
package com.ibm.bi.health;

import com.codahale.metrics.health.HealthCheck;

import javax.servlet.ServletContextEvent;
import javax.servlet.annotation.WebListener;

/**
 * This class adds the CAM context to the list of context listeners.
 *
 */
@WebListener
public class CAMContextListener extends HealthContextListener
{
	private static final String service = "cam-service";
	public static final String CAM_URL = "/p2pd/cam/v1/ping";

	@Override
	public void contextInitialized(ServletContextEvent ctxEvent)
	{
		// Assigned before the inherited initialization runs, so that initialization sees this
		// name.
		contextName = service;
		super.contextInitialized(ctxEvent);
	}

	@Override
	protected HealthCheck getHealthCheck()
	{
		return new CAMHealthCheck(service, CAM_URL);
	}

}
