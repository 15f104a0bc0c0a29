/*
 * Wraps a CAFException as a CAFConfigurationException. It keeps the wrapped exception both as the
 * cause and as a field, so its status list becomes the detail message, reported under a fixed
 * message ID.
 */
package com.norbevia.caf.ext;

import com.norbevia.caf.common.CAFException;
import com.norbevia.pogo.pdk.CAFConfigurationException;

public class CAFExtConfigurationException extends CAFConfigurationException  {

    private static final long serialVersionUID = 42L ;
        
    // Constructor
    public CAFExtConfigurationException(CAFException ex) {
    	initCause(ex) ;  
        // A null ex fails here with a NullPointerException, since the status list is read directly
        // from it.
        m_detail = ex.getIntStatusList() ;
        m_cafException = ex ;
    	return ;
    }
    
    // Detail Message
    public String getDetailMessage() {
    	// Reads the status list from the wrapped exception again on every call.
    	return m_cafException.getIntStatusList() ;
    }
     
     // Message ID
    public String getMessageID() {
    	return "CAF_CONFIGURATION_ERROR" ;
    }
    
    // Member Variables
    String 		m_detail = null ; 
    CAFException 	m_cafException = null ;
}
