/*
 * Implements the CAFHandler callbacks as no-ops: the query string and path info come back
 * unchanged, the action and the SOAP envelope are ignored, there is no secure state and no cookies
 * to set, and the handler reports itself as external.
 */
package com.norbevia.caf;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.CAFHandler;
import com.norbevia.pogo.pdk.CAFRuntimeException;

import javax.servlet.http.Cookie;

/**
 * CAF JAVA Handler Stub (implementation of com.norbevia.pogo.pdk.CAFHandler
 * interface)
 */
public class CAFHandlerStub implements CAFHandler
{
    
    public String updateQueryString( String queryString )
        throws CAFRuntimeException
    {
        return queryString;
    }
    
    public String updatePathInfo( String pathInfo )
        throws CAFRuntimeException
    {
        return pathInfo;
    }
    
    public void setAction( String action )
    {
    }
    
    public void updateSOAPEnvelope(BIBusEnvelope soapEnvelope, boolean isXML )
        throws CAFRuntimeException
    {
    }
    
    public String getSecureState()
    {
        return null;            // by default, no secure state 
    }
    
    public Cookie[] getCookiesToSet( String responsePassport )
    {
        // Null, not an empty array, is returned when there are no cookies to set.
        return null;
    }

    public boolean getExternal() {
    	return true;
    }
    
}
