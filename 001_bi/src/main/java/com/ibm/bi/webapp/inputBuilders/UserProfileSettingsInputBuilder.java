/*
 * Fetches the users/~ profile settings as JSON from the REST server, first copying the incoming
 * request's cache-control header onto the outgoing call.
 */
package com.ibm.bi.webapp.inputBuilders;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.webapp.TemplateException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class UserProfileSettingsInputBuilder implements Builder {

	static final String USERPROFILESETTINGS_PATH = "/bi/v1/users/~/user_profile_settings";
	static final String CACHE_CONTROL="cache-control";
	@Override
	public JsonObject build(RESTClient restClient, HttpServletRequest request) throws TemplateException {

		try {
			
			// Passes on the caller's cache-control directive. It must be set before getResource
			// sends the request. If the header is absent, getHeader returns null and that null is
			// passed along.
			restClient.setRequestHeader(CACHE_CONTROL, request.getHeader(CACHE_CONTROL));					
			return restClient.getResource(USERPROFILESETTINGS_PATH, "application/json");
			
		} catch (IOException ioe) {
			throw new TemplateException("failure when building the user profile settings input data", ioe);
		}

	}

}
