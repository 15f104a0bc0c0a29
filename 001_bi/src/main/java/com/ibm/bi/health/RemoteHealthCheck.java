package com.ibm.bi.health;

import com.codahale.metrics.health.HealthCheck;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Health check of a service that answers a health endpoint: a trusted GET of url. 200 is healthy
 * with the service's JSON answer as details, 404 (no endpoint) and a connection failure are
 * healthy with a warning, any other status is unhealthy.
 *
 */
public class RemoteHealthCheck extends HealthCheck
{
	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteHealthCheck.class);

	final String serviceName;
	final String url;

	public RemoteHealthCheck(String serviceName, String url)
	{
		this.serviceName = serviceName;
		this.url = url;
	}

	RESTClient getClient()
	{
		return RESTClientFactory.getInstance().getClient(new RESTClientConfig());
	}

	@Override
	protected Result check() throws Exception
	{
		ResultBuilder builder = Result.builder();
		try (RESTClient client = getClient())
		{
			client.makeTrusted("health-check");
			int status = client.getResource(url);
			if (Response.Status.OK.getStatusCode() == status)
			{
				builder.healthy().withMessage("%s is available", serviceName);
				JsonObject result = client.getResponseAsJsonObject();
				result.keySet().forEach((key) -> builder.withDetail(key, result.get(key)));
			}
			else if (Response.Status.NOT_FOUND.getStatusCode() == status)
			{
				LOGGER.warn("WARNING: no health endpoint detected for {}.", serviceName);
				builder.healthy().withMessage("WARNING: no health endpoint detected for %s.", serviceName);
			}
			else
			{
				builder.unhealthy().withDetail("unhealthy", client.getErrorResponseString());
			}
		}
		catch (IOException e)
		{
			LOGGER.warn("WARNING: no health endpoint detected for {}.", serviceName, e);
			builder.healthy().withMessage("WARNING: Error connecting to " + serviceName);
		}
		return builder.build();
	}
}
