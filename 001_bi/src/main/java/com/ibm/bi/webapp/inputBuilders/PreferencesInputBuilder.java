package com.ibm.bi.webapp.inputBuilders;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.webapp.TemplateException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the JSON structure that represents
 * the DI rest preferences resource and returns it
 */
public class PreferencesInputBuilder implements Builder {
	static final String PREFERENCES_PATH= "/bi/v1/users/~/preferences";
	
	/**
	 * Builds the JSON structure that represents
	 * the DI rest preferences resource and returns it
	 * 
	 * @param restClient the pre-configured and authenticated rest client to use when sending the rest
	 * request to the service
	 * @param request
	 * 
	 * @return the JsonObject representing the response to the above call; JSON
	 * @throws TemplateException thrown when an exception occurs during the call to the service
	 */
	public JsonObject build(RESTClient restClient, HttpServletRequest request) throws TemplateException {
		try {
			// The response object is returned without changes; the request argument is not used.
			return restClient.getResource(PREFERENCES_PATH, "application/json");
		} catch (IOException ioe)
		{
			// The IOException is wrapped so callers handle only TemplateException, with the
			// original kept as the cause.
			throw new TemplateException("failure when building the preferences input data", ioe);
		}
	}
}
