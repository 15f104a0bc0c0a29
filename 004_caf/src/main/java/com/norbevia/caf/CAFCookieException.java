package com.norbevia.caf;

import com.norbevia.caf.common.CAFException;

/** 
 * 
 * Exception raised when a CAF cookie cannot be updated or validated.
 * 
 */ 

public class CAFCookieException extends CAFException
{
    private static final long serialVersionUID = 42L;

    /**
     *  Status for when the update or validate method failed
     */
    public static final int UPDATE_FAILED = 0;
    /**
     * UPDATE_FAILED is raised by CAFCookie.update and VALIDATE_FAILED by
     * CAFCookie.validateAndExtract.
     */
    public static final int VALIDATE_FAILED = 1;

    /**
     * Registers the text for each status under the literal class name. A new status needs its own
     * entry here.
     */
    static
    {
        String className = "com.norbevia.caf.CAFCookieException";

        addStatusDescription(className, UPDATE_FAILED,     
                                "update failed");

        addStatusDescription(className, VALIDATE_FAILED,     
                                "validate failed");
    }
    public CAFCookieException(int status)
    {
        super(status);
    }
    public CAFCookieException( Exception cause)
    {
        super(cause);
    }
    public CAFCookieException( Exception cause, int status)
    {
        super(cause, status);
    }
}
