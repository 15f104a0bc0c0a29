/*
 * Checked exception carrying the reason a request cannot be routed.
 */
package com.ibm.bi.platform.commons.web.filters.loadbalancer;

public class RoutingException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public RoutingException(String reason) {
		super(reason);
	}

}
