package com.ibm.bi.health;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.annotation.Async;

import javax.management.MBeanServer;

/**
 * This class contain DSS-specific healthcheck logic.
 *
 */
@Async(period = 30, scheduleType = Async.ScheduleType.FIXED_DELAY, initialState = Async.InitialState.HEALTHY, initialDelay = 180)
public class DSSHealthCheck extends P2PDServiceCheck
{
	// this is the attribute name in JMX
	private static final String ATTR_NAME = "queryService";

	/**
	 * Constructor for <code>DSSHealthCheck</code>.
	 * 
	 * @param mbs
	 *            a <code>MBeanServer</code> connection for monitoring
	 * 
	 * @param serviceName
	 *            a <code>String</code> object representing the service
	 *            name.
	 * 
	 * @param url
	 *            a <code>String</code> object representing the url of the
	 *            service
	 * 
	 */
	DSSHealthCheck(MBeanServer mbs, String serviceName, String url)
	{
		// Uses the given MBeanServer instead of the platform one.
		super(mbs, serviceName, url);
	}

	/**
	 * Constructor for <code>DSSHealthCheck</code>.
	 * 
	 * @param serviceName
	 *            a <code>String</code> object representing the service name
	 * 
	 * @param url
	 *            a <code>String</code> object representing the url of the service
	 *            
	 */
	public DSSHealthCheck(String serviceName, String url)
	{
		super(serviceName, url);
	}

	@Override
	protected Result check() throws Exception
	{
		// Only a running query service gets the remote check inherited from RemoteHealthCheck. A
		// stopped one is reported healthy.
		if (isServiceRunning(ATTR_NAME))
		{
			return super.check();
		}
		else
		{
			return Result.healthy("QueryService is stopped");
		}
	}

}
