package com.ibm.bi.health;

import com.codahale.metrics.health.HealthCheck;

import javax.servlet.annotation.WebListener;

/**
 * This class is responsible for creating a s health check for the Default bi-service context.
 *
 */
@WebListener
public class BISvcContextListener extends HealthContextListener
{

	@Override
	protected HealthCheck getHealthCheck()
	{
		// Uses the context field inherited from HealthContextListener as the service context.
		return new BISvcHealthCheck(context);
	}

}
