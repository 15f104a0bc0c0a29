/*
 * Defines status codes for handler failures, such as updating cookies, the query string or path
 * info, validating a SOAP envelope or building the handler implementation, and registers a text
 * description for each code when the class is first loaded. The codes are plain ints passed to the
 * CAFException constructors, alone or with a causing exception, so a handler reports which step
 * failed by choosing the matching constant.
 */
package com.norbevia.caf;

import com.norbevia.caf.common.CAFException;

public class CAFHandlerException extends CAFException
{
    private static final long serialVersionUID = 42L;
    
    /**
     * Each constant is paired with an addStatusDescription call in the static block below, so a
     * new code needs its own call there too. Value 5 has no constant in this class.
     */
    public static final int UPDATE_COOKIES_FAILED = 0;
    public static final int UPDATE_QUERY_STRING_FAILED = 1;
    public static final int UPDATE_PATH_INFO_FAILED = 2;
    public static final int REQUEST_OBJECT_REQUIRED = 3;
    public static final int SET_ACTION_FAILED = 4;
    public static final int HANDLER_IMPL_CONSTRUCTOR_FAILED = 6;
    public static final int CHECK_FOR_GD_URLS_FAILED = 7;
    public static final int BI_BUS_ENVELOPE_REQUIRED = 8;
    public static final int VALIDATE_SOAP_ENVELOPE_FAILED = 9;
    public static final int GET_COOKIES_TO_SET_FAILED = 10;
    public static final int GET_SECURE_STATE_FAILED = 11;
    
    
    // initialize status descriptions for this exception
    static {
        // The class name is written as a literal rather than read from the class object, so it
        // must be changed by hand if this class is renamed or moved to another package.
        String className = "com.norbevia.caf.CAFHandlerException";
        
        addStatusDescription(className, UPDATE_COOKIES_FAILED, "update cookies failed");
        addStatusDescription(className, UPDATE_QUERY_STRING_FAILED, "update query string failed");
        addStatusDescription(className, UPDATE_PATH_INFO_FAILED, "update path info failed");
        addStatusDescription(className, REQUEST_OBJECT_REQUIRED, "request object required");
        addStatusDescription(className, SET_ACTION_FAILED, "set action failed");
        addStatusDescription(className, HANDLER_IMPL_CONSTRUCTOR_FAILED, "handler implementation constructor failed");
        addStatusDescription(className, CHECK_FOR_GD_URLS_FAILED, "check for gd urls failed");
        addStatusDescription(className, BI_BUS_ENVELOPE_REQUIRED, "BI Bus envelope required");
        addStatusDescription(className, VALIDATE_SOAP_ENVELOPE_FAILED, "validate SOAP envelope failed");
        addStatusDescription(className, GET_COOKIES_TO_SET_FAILED, "get cookies to set failed");
        addStatusDescription(className, GET_SECURE_STATE_FAILED, "get secure state failed");
    }
    
    /**
     * The three constructors take a status code, a causing exception, or both, and pass them
     * unchanged to CAFException.
     */
    public CAFHandlerException(int statusCode)
    {
        super(statusCode);
    }

    public CAFHandlerException(Exception cause)
    {
        super(cause);
    }

    public CAFHandlerException(Exception cause, int statusCode)
    {
        super(cause, statusCode);
    }
}
