/*
 * Fetches the taxonomy metadata from the REST server as JSON and returns the taxonomy object
 * nested inside it, wrapping IO failures in TemplateException.
 */
package com.ibm.bi.webapp.inputBuilders;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.webapp.TemplateException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class TaxonomyInputBuilder implements Builder {

	static final String TAXONOMY_PATH = "/bi/v1/metadata/modules/taxonomy";
	static final String TAXONOMY_NAME = "taxonomy";
	static final String DATA_VALUE_STRING = "data";
	
	@Override
	public JsonObject build(RESTClient restClient, HttpServletRequest request) throws TemplateException {
		try {
			// The taxonomy object sits two levels deep, under data, so both keys are read in turn
			// from the parsed response; the request argument is not used.
			return restClient.getResource(TAXONOMY_PATH, "application/json").getObject(DATA_VALUE_STRING).getObject(TAXONOMY_NAME);
			
		} catch (IOException ioe) {
			throw new TemplateException("failure when building the taxonomy data", ioe);
		}
	}
	
}
