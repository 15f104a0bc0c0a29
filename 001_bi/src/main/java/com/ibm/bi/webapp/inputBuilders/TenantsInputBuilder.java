/*
 * Loads the tenant list from the REST server and returns its data array, substituting an empty
 * JsonArray when the response has none, so a successful call never yields a null array.
 */
package com.ibm.bi.webapp.inputBuilders;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.webapp.TemplateException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class TenantsInputBuilder implements Builder {

	static final String TENANTS_PATH = "/bi/v1/tenants";
	static final String DATA = "data";
	
	@Override
	public JsonArray build(RESTClient restClient, HttpServletRequest request) throws TemplateException {
		JsonArray tenants = null;
		try {
			JsonObject response = restClient.getResource(TENANTS_PATH, "application/json");
			// The empty fallback spares template code a null check when the data key is absent.
			tenants = response.getArray(DATA) != null ? response.getArray(DATA) : new JsonArray();
		
		} catch (IOException ioe) {
			throw new TemplateException("failure when building the tenants input data", ioe);
		}
		return tenants;
	}
	
}
