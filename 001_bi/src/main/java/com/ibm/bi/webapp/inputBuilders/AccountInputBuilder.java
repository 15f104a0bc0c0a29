package com.ibm.bi.webapp.inputBuilders;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.webapp.TemplateException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the JSON structure that represents
 * the DI rest account resource and returns it
 */
public class AccountInputBuilder implements Builder {
	static final String ACCOUNT_PATH= "/bi/v1/users/~/account";
	static final String CACHE_CONTROL="cache-control";

	/**
	 * Builds the JSON structure that represents
	 * the DI rest account resource and returns it
	 * 
	 * @param restClient the pre-configured and authenticated rest client to use when sending the rest
	 * request to the service
	 * @param request
	 * 
	 * @return the JsonObject representing the response to the above call; JSON
	 * @throws TemplateException thrown when an exception occurs during the call to the service
	 */
	public JsonObject build(RESTClient restClient, HttpServletRequest request) throws TemplateException
	{
		try {
			// request.getHeader returns null when the browser sent no cache-control header; that
			// null is passed to the client unchanged, so the service request mirrors the incoming
			// one.
			restClient.setRequestHeader(CACHE_CONTROL, request.getHeader(CACHE_CONTROL));
			return restClient.getResource(ACCOUNT_PATH, "application/json");
		} catch (IOException ioe)
		{
			// IOException is wrapped so callers handle only TemplateException; the original
			// exception is kept as the cause.
			throw new TemplateException("failure when building the account input data", ioe);
		}

	}
}
