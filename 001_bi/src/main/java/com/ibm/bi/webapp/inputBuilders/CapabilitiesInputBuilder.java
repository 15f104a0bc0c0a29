package com.ibm.bi.webapp.inputBuilders;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.webapp.TemplateException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the JSON structure that represents
 * the DI rest capabilities resource and returns it
 */
public class CapabilitiesInputBuilder implements Builder {
	
	static final String CAPABILITIES_PATH= "/bi/v1/users/~/capabilities";
	static final String USER_CAPABILITIES="userCapabilities";
	
	/**
	 * Builds the JSON structure that represents
	 * the DI rest capabilities resource and returns it
	 * 
	 * @param restClient the pre-configured and authenticated rest client to use when sending the rest
	 * request to the service
	 * @param request
	 * 
	 * @return the JsonArray of user capabilities from the response to the above call; JSON
	 * @throws TemplateException thrown when an exception occurs during the call to the service
	 */
	public JsonArray build(RESTClient restClient, HttpServletRequest request) throws TemplateException {
		// The return type is narrowed from Builder's Object to JsonArray, so callers of this class
		// get the array type without a cast.
		try {
			JsonObject results = restClient.getResource(CAPABILITIES_PATH, "application/json");
			//we need the roles object; we will strip off all the other cruft and just return an array
			return results.getArray(USER_CAPABILITIES)!=null ? results.getArray(USER_CAPABILITIES) : new JsonArray();
		} catch (IOException ioe)
		{
			throw new TemplateException("failure when building the account input data", ioe);
		}
	}
}
