/* Stand-in for the dispatcher request framework's per-request firewall handler interface. */
package com.norbevia.pogo.pdk;

import javax.servlet.http.Cookie;

public interface CAFHandler {

    String updateQueryString(String queryString) throws CAFRuntimeException;

    String updatePathInfo(String pathInfo) throws CAFRuntimeException;

    void setAction(String action) throws CAFRuntimeException;

    void updateSOAPEnvelope(BIBusEnvelope soapEnvelope, boolean isXML) throws CAFRuntimeException;

    String getSecureState() throws CAFRuntimeException;

    Cookie[] getCookiesToSet(String responsePassport) throws CAFRuntimeException;

    boolean getExternal();
}
