package com.ibm.bi.webapp.inputBuilders;

import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.webapp.TemplateException;
import com.ibm.bi.webapp.UnauthorizedException;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the JSON structure that represents
 * the DI rest credentials resource and returns it
 */
public class CredentialsInputBuilder implements Builder {
	static final String CREDENTIALS_PATH="/bi/v1/users/~/credentials";
	static final int CA_UNAUTHORIZED = 441;
	
	/**
	 * Builds a boolean value that tells whether the credentials resource
	 * of the current user could be retrieved
	 * @param restClient the pre-configured and authenticated rest client to use when sending the rest
	 * request to the service
	 * @param request
	 * @return true if the credentials resource was found, false if it was not found
	 * @throws TemplateException thrown when an exception occurs during the call to the service
	 */
	public Boolean build(RESTClient restClient, HttpServletRequest request) throws TemplateException 
	{
		Boolean credentialsInput = false;
		try {
			// This overload returns only the HTTP status; no response body is read.
			int httpStatus = restClient.getResource(CREDENTIALS_PATH);
			// Only 200 and 404 produce a value: 200 gives true and 404 gives false. Statuses 401
			// and 441 are both treated as unauthorized, and any other status raises a
			// TemplateException naming the status.
			switch (httpStatus)
			{
				case HttpURLConnection.HTTP_OK:
					//the credentials resource exists for this user
					credentialsInput = true;
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
				case CA_UNAUTHORIZED:
					// Not caught by the IOException handler below, so it reaches the caller as
					// thrown.
					throw  new UnauthorizedException(String.format("unauthorized response when checking credentials;  [%d]", httpStatus));
				case HttpURLConnection.HTTP_NOT_FOUND:
					//a not found response is treated as no credentials
					credentialsInput=false;
					break;
				default:
					throw new TemplateException("Invalid response when requesting crednetials; http status is " + httpStatus);
			}
			
			return credentialsInput;
		}catch (IOException ioe)
		{
			throw new TemplateException("failure when building the authInfo input data", ioe);
		}
	}
}
