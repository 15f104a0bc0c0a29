package com.ibm.bi.health;

import com.codahale.metrics.health.HealthCheck;

import javax.servlet.ServletContextEvent;
import javax.servlet.annotation.WebListener;

/**
 * This class is responsible for creating a healthcheck for the Content Manager
 * context.
 *
 */
@WebListener
public class CMContextListener extends CBSConfigServiceParams
{

	@Override
	public void contextInitialized(ServletContextEvent ctxEvent)
	{
		contextName = "CM";
		// Unless CBS sets cmIsEnabled to true, the base initialization is skipped.
		if (isServiceEnable("cmIsEnabled"))
		{
			super.contextInitialized(ctxEvent);
		}
	}

	@Override
	protected HealthCheck getHealthCheck()
	{
		return new CMHealthCheck("CM", "/p2pd/servlet?sc=true");
	}

}
