/*
 * Runtime counterpart that wraps an optional CAFException together with an int type code. The type
 * chooses the message ID, and the wrapped exception, when present, supplies the detail text.
 */
package com.norbevia.caf.ext;

import com.norbevia.caf.common.CAFException;
import com.norbevia.pogo.pdk.CAFRuntimeException;

public class CAFExtRuntimeException extends CAFRuntimeException {

    private static final long serialVersionUID = 42L ;
	
	// Public Enums
	public static final int m_TYPE_ERROR 			 = 0 ;  
	/**
	 * Type codes for the constructors; any value other than m_TYPE_VALIDATION_FAIL, including
	 * undefined ones, reports as CAF_ERROR.
	 */
	public static final int m_TYPE_VALIDATION_FAIL 	 = 1 ;

    // Constructor
    public CAFExtRuntimeException(CAFException e, int typeEnum) {
    	// Delegating first sets the type; e may still be null, which getDetailMessage handles.
    	this(typeEnum) ;
    	m_cafException 	= e ;
    }
    
    public CAFExtRuntimeException(int typeEnum) {
        m_exceptionType = typeEnum ;
    }
    
    // Detail Message
    public String getDetailMessage(){
    	String res  	= null ;
    	// With no wrapped exception the detail is an empty string, never null.
    	if (m_cafException == null) {
    		res = new String() ;
    	}
    	else {
    		res	= m_cafException.getIntStatusList() ;	    		
    	}
		return res ;
    }
     
     // Message ID
    public String getMessageID(){
    	String messageID 	= null ;
    	if (m_exceptionType == m_TYPE_VALIDATION_FAIL) {
    		messageID = "CAF_VALIDATION_FAILURE" ;
    	}
    	else {
    		messageID = "CAF_ERROR" ;
    	}
		return messageID ;
     }

	// Member Variables
	private int 			m_exceptionType =-1 ;
	private CAFException 	m_cafException	 = null ; 
}
