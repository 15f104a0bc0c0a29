package com.ibm.bi.platform.commons.http.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The HTTP methods the services accept.
 */
public class CAHttpMethods {

	private static final Set<String> METHODS = new HashSet<>(
			Arrays.asList("GET", "HEAD", "POST", "PUT", "DELETE", "OPTIONS", "PATCH"));

	/**
	 * @return true when the method is one of the accepted HTTP methods
	 */
	public static boolean isValid(String method) {
		return method != null && METHODS.contains(method);
	}
}
