/*
 * Reports CAM availability. When the p2pd JMX status attribute is not Available, it reports
 * healthy with a not-installed message. Otherwise it probes the ping URL, but after four straight
 * successes it skips the request on three runs out of every four and reports the good state
 * without asking again. Only a response other than 200 or 404 marks it unhealthy; connection
 * errors count as success.
 */
package com.ibm.bi.health;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.annotation.Async;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;

import java.io.IOException;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains the CAM healthcheck.
 *
 */
@Async(period = 15, scheduleType = Async.ScheduleType.FIXED_DELAY, initialState = Async.InitialState.HEALTHY, initialDelay = 15)
public class CAMHealthCheck extends P2PDServiceCheck
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CAMHealthCheck.class);
	private static final String ATTR_NAME = "SACamSrvc";
	private static final int minOk = 4;
	/**
	 * Static and replaced by each constructor, so all instances share one counter and a new
	 * instance restarts the count.
	 */
	private static OkCounter okCount;

	/**
	 * Constructor for <code>CAMHealthCheck</code>.
	 * 
	 * @param serviceName
	 *            a <code>String</code> object representing the service name
	 * 
	 * @param url
	 *            a <code>String</code> object representing the url of the service
	 *            
	 */
	public CAMHealthCheck(String serviceName, String url)
	{
		super(serviceName, url);
		okCount = new OkCounter();
	}

	@Override
	protected Result check() throws Exception
	{
		if (isServiceRunning(ATTR_NAME))
		{
			return doCheck();
		}
		else
		{
			return Result.healthy(ATTR_NAME + " is not installed.");
		}
	}

	Result doCheck() throws Exception
	{
		ResultBuilder builder = Result.builder();
		// Counts 0 to 4 make a request; after that only multiples of 4 do. For example, 4
		// requests, 5 to 7 skip, and 8 requests again. At a 15-second period that is one request
		// per minute while all is well.
		if ((okCount.get() >= minOk) && (okCount.get() % minOk) != 0)
		{ // assume it's
			// ok...no need to
			// rerun the
			// request
			okCount.increment();
			return builder.healthy().withMessage("CAM is available").build();
		}
		else
		{
			try (RESTClient client = getClient())
			{
				client.makeTrusted("health-check"); 
				int status = client.getResource(url);
				if (Response.Status.OK.getStatusCode() == status)
				{
					okCount.increment();
					builder.healthy().withMessage("CAM is available");
					JsonObject result = client.getResponseAsJsonObject();
					result.keySet().forEach((key) -> {
						builder.withDetail(key, result.get(key));
					});
				}
				else if (Response.Status.NOT_FOUND.getStatusCode() == status)
				{
					LOGGER.warn("WARNING: no health endpoint detected for {}.", serviceName);
					okCount.increment();
					builder.healthy().withMessage("WARNING: no health endpoint detected for %s.", serviceName);
				}
				else
				{
					// Any other status restarts the streak, so the next four runs all make real
					// requests.
					okCount.reset();
					builder.unhealthy().withDetail("unhealthy", client.getErrorResponseString());
				}
			}
			catch (IOException e)
			{
				// A connection failure is logged with its exception but treated like a success and
				// counted toward skipping.
				LOGGER.warn("WARNING: no health endpoint detected for {}.", serviceName, e);
				okCount.increment();
				builder.healthy().withMessage("WARNING: Error connecting to " + serviceName);
			}

			return builder.build();
		}
	}

	private class OkCounter
	{
		private int counter = 0;

		public int get()
		{
			return counter;
		}

		public void increment()
		{
			counter++;
			if (counter >= 1000)
			{
				// Wrapping to 4 lands on a multiple of 4, so the run after the wrap makes a real
				// request.
				counter = minOk; // prevents the counter from getting too big or
									// rolling over
			}
		}

		public void reset()
		{
			counter = 0;
		}
	}

}
