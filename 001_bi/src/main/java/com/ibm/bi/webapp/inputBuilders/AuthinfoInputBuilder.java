package com.ibm.bi.webapp.inputBuilders;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.webapp.TemplateException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the JSON structure that represents
 * the DI rest authinfo resource and returns it
 */
public class AuthinfoInputBuilder implements Builder {
	static final String LOGIN_PATH = "/bi/v1/login";

	/**
	 * Builds the JSON structure that represents
	 * the DI rest authinfo resource and returns it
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
			// The request argument is not used here; the login resource is fetched with the client
			// exactly as it was configured by the caller.
			return restClient.getResource(LOGIN_PATH, "application/json");
		} catch (IOException ioe) {
			// The IOException is wrapped so every builder reports service failures the same way,
			// as a TemplateException that keeps the cause.
			throw new TemplateException("failure when building the authInfo input data", ioe);
		}
	}
}
