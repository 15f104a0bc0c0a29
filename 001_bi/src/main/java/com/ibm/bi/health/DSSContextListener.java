/*
 * Registers the dataset-service health check only when the CBS settings enable the qsIsEnabled
 * parameter.
 */
package com.ibm.bi.health;

import com.codahale.metrics.health.HealthCheck;

import javax.servlet.ServletContextEvent;
import javax.servlet.annotation.WebListener;

/**
 * This class is responsible for creating a healthcheck for the
 * Dataset-service context.
 * 
 */
@WebListener
public class DSSContextListener extends CBSConfigServiceParams
{

	@Override
	public void contextInitialized(ServletContextEvent ctxEvent)
	{
		contextName = "dataset-service";
		// When CBS is empty, unparsable, lacks the parameter or sets it false, the inherited
		// initialization is skipped.
		if (isServiceEnable("qsIsEnabled"))
		{
			super.contextInitialized(ctxEvent);
		}
	}

	@Override
	protected HealthCheck getHealthCheck()
	{
		return new DSSHealthCheck("dataset-service", "/bi/v1/dataset-service/health");
	}
}
