/*
 * Checks Content Manager once a minute after a three-minute initial delay. If the p2pd JMX status
 * attribute is not Available, it reports healthy as stopped. Otherwise it requests the configured
 * URL through a client from the stored factory and config. A 200 or 503 response is healthy
 * (active or standby), any other status is unhealthy, and an I/O failure is unhealthy with the
 * error text as a detail.
 */
package com.ibm.bi.health;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.annotation.Async;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;

import javax.management.MBeanServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains any CM specific healthcheck logic.
 *
 */
@Async(period = 60, scheduleType = Async.ScheduleType.FIXED_DELAY, initialState = Async.InitialState.HEALTHY, initialDelay = 180)
public class CMHealthCheck extends P2PDServiceCheck
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CMHealthCheck.class);

	// this is the attribute name in JMX
	private static final String ATTR_NAME = "contentManagerService";
	private RESTClientFactory clientFactory;
	private RESTClientConfig clientConfig;

	/**
	 * Constructor for <code>CMHealthCheck</code>.
	 * 
	 * @param serviceName
	 *            a <code>String</code> object representing the service name
	 * 
	 * @param url
	 *            a <code>String</code> object representing the url of the service
	 *            
	 */
	public CMHealthCheck(String serviceName, String url)
	{
		super(serviceName, url);
		initializeClient(RESTClientFactory.getInstance(), new RESTClientConfig());
	}

	/**
	 * Leaves clientFactory and clientConfig null, so initializeClient must be called before
	 * check() reaches getClient.
	 */
	CMHealthCheck(MBeanServer mbs, String serviceName, String url)
	{
		super(mbs, serviceName, url);
	}

	@Override
	protected Result check() throws Exception
	{
		if (isServiceRunning(ATTR_NAME))
		{
			return getCMHealthResult();
		}
		else
		{
			return Result.healthy("Content Manager is stopped");
		}
	}

	Result getCMHealthResult() throws IOException
	{
		try (RESTClient client = getClient())
		{
			client.makeTrusted("health-check");
			int status = client.getResource(url);
			ResultBuilder builder = getResultBuilder();
			if (status == 200)
			{
				builder.healthy().withMessage("CM is active and working ok!");
			}
			else if (status == 503)
			{
				builder.healthy().withMessage("CM is in standby mode");
			}
			else
			{
				builder.unhealthy().withMessage("CM is inactive");
			}

			return builder.build();
		}
		catch (IOException e)
		{
			LOGGER.error("Cannot contact {}", url);
			return getResultBuilder().unhealthy().withMessage("Cannot contact " + url).withDetail("error", e.getMessage())
					.build();
		}
	}

	/**
	 * Package-private, so a subclass in this package can supply its own builder.
	 */
	ResultBuilder getResultBuilder()
	{
		return Result.builder();
	}

	@Override
	RESTClient getClient()
	{
		return clientFactory.getClient(clientConfig);
	}

	/**
	 * Replaces the factory and config used by every later getClient call.
	 */
	protected void initializeClient(RESTClientFactory clientFactory, RESTClientConfig clientConfig)
	{
		this.clientFactory = clientFactory;
		this.clientConfig = clientConfig;
	}

}
