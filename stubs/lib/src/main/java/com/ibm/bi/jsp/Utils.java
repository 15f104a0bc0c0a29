/* Stand-in for the platform's page utilities: the request's query string. */
package com.ibm.bi.jsp;

import javax.servlet.http.HttpServletRequest;

public class Utils {

    /** @return the request's query string, or null when it has none */
    public static String requestToQueryString(HttpServletRequest request) {
        return request.getQueryString();
    }
}
