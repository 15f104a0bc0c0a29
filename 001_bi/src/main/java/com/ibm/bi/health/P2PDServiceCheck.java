package com.ibm.bi.health;

import com.ibm.bi.platform.commons.http.util.HttpUtils;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains logic to check whether a p2pd service is running or
 * not based on some given criteria.
 *
 */
public class P2PDServiceCheck extends RemoteHealthCheck
{
	private static final Logger LOGGER = LoggerFactory.getLogger(P2PDServiceCheck.class);
	private static final String MBEAN_NAME = "com.norbevia:type=ServiceOperationalStatus,dispatcher=\""
			+ HttpUtils.getServerName() + "/p2pd\"";
	private static final String AVAILABLE = "Available";

	private MBeanServer mbs = null;

	/**
	 * Uses the given MBeanServer as is; null makes isServiceRunning always return true.
	 */
	P2PDServiceCheck(MBeanServer mbs, String serviceName, String url)
	{
		super(serviceName, url);
		this.mbs = mbs;
	}

	/**
	 * Constructor for <code>P2PDServiceCheck</code>.
	 * 
	 * @param serviceName
	 *            a <code>String</code> object representing the service name
	 * 
	 * @param url
	 *            a <code>String</code> object representing the url of the service
	 * 
	 */
	public P2PDServiceCheck(String serviceName, String url)
	{
		super(serviceName, url);
		try
		{
			mbs = ManagementFactory.getPlatformMBeanServer();
		}
		catch (SecurityException e)
		{
			LOGGER.error("Security exception trying to get MBeanServer");
		}
	}

	/**
	 * Without an MBeanServer every service counts as running. Otherwise only the exact value
	 * "Available" counts. A null value, a missing MBean or attribute, or a non-String value gives
	 * false.
	 */
	boolean isServiceRunning(String service)
	{
		if (mbs != null)
		{
			try
			{
				ObjectName name = new ObjectName(MBEAN_NAME);
				Object attr = mbs.getAttribute(name, service);
				if (!StringUtils.equals(AVAILABLE, (String) attr))
				{
					return false;
				}
			}
			catch (Exception e)
			{
				LOGGER.info(e.getMessage());
				return false;
			}
		}
		return true;
	}

}
