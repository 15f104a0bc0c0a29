package com.ibm.bi.webapp.inputBuilders;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.webapp.TemplateException;

import javax.servlet.http.HttpServletRequest;

/**
 * Defines the methods to be implemented by classes 
 * that perform rest calls utilized by the templates
 */
public interface Builder {
	/**
	 * Perform a rest operation
	 * 
	 * @param restClient the pre-configured and authenticated rest client to use when sending the rest
	 * request to the service
	 * @param request the HttpServletRequest object that the calling template builder received
	 * @return the object representing the result of the rest call
	 * @throws TemplateException thrown when an exception occurs during the call to the service
	 */
	public Object build( RESTClient restClient, HttpServletRequest request ) throws TemplateException;

	/**
	 * Perform a rest operation
	 * 
	 * @param restClient the pre-configured and authenticated rest client to use when sending the rest
	 * request to the service
	 * @param request the HttpServletRequest object that the calling template builder received
	 * @param additionalInput a JsonObject that has additional information that's needed for an operation. 
	 * @return the object representing the result of the rest call
	 * @throws TemplateException thrown when an exception occurs during the call to the service
	 */
	default public Object build( RESTClient restClient, HttpServletRequest request, JsonObject additionalInput ) throws TemplateException{
		// Builders that need no extra input leave this unimplemented, so calling it on them throws
		// an unchecked UnsupportedOperationException instead of TemplateException. Use the
		// three-argument form only on builders that override it, such as
		// ConfigurationInputBuilder.
		throw new UnsupportedOperationException();
	}
}
