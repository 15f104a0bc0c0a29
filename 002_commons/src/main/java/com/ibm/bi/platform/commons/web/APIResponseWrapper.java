package com.ibm.bi.platform.commons.web;

import javax.servlet.http.HttpServletResponse;

/**
 * Wraps an HttpServletResponse.
 * Sends @link{HttpServletResponse.SC_UNAUTHORIZED} for authentication errors
 * since the browser won't display servlet error page.
 */
public class APIResponseWrapper extends BIResponseWrapper {

	/**
	 * Constructor
	 * @param request wrapped request
	 * @param response request response
	 */
	public APIResponseWrapper(BIRequestWrapper request, HttpServletResponse response) {
		super(request, response);
	}

	@Override
	protected int handleAuthFailure() {
		return SC_UNAUTHORIZED;
	}

}
