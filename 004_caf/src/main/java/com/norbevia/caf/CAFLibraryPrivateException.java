/*
 * Defines the status codes used inside CAFLibrary and registers a description for each code when
 * the class loads. CAFLibrary throws this exception with LIBRARY_NOT_INITIALIZED when initialize
 * has not run, and with INVALID_PARAMETER, PASSPORT_REQUIRED or INVALID_COMPONENT when an argument
 * fails its check. The codes ending in FAILED are passed with the caught CAFException to
 * CAFExceptionUtilities.handleLibraryException, and they name the public operation that failed.
 */
package com.norbevia.caf;

import com.norbevia.caf.common.CAFException;

/**
 * Exception thrown by CAFLibrary private methods.
 */
public class CAFLibraryPrivateException extends CAFException
{
    private static final long serialVersionUID = 42L;
    
    /**
     * Value 1 has no constant here. Codes are unique only within this class, so the same number
     * means something else in CAFHandlerException or CAFProtectorException.
     */
    public static final int LIBRARY_NOT_INITIALIZED = 0;
    public static final int SECURE_ERROR_FAILED = 2;
    public static final int INVALID_PARAMETER = 3;
    public static final int CHECK_URL_HOST_DOMAIN_FAILED = 4;
    public static final int TP_XSS_ENCODE_FAILED = 5;
    public static final int GET_CAF_JAVASCRIPT_CONFIG_FAILED = 6;
    public static final int SIGN_AND_WRAP_FAILED = 7;
    public static final int UNWRAP_SIGNATURE_FAILED = 8;
    public static final int PASSPORT_REQUIRED = 9;
    public static final int CHECK_CACHED_CAPABILITY_FAILED = 10;
    public static final int GET_CACHED_CAPABILITIES_FAILED = 11;
    public static final int GET_CONTEXT_ID_FAILED = 12;
    public static final int INVALID_COMPONENT = 13;
    public static final int IS_SAFE_URL_FAILED = 14;
    
    
    // initialize status descriptions for this exception
    static {
        // Descriptions are registered under this literal name rather than one read from the class,
        // so it has to be kept in step with the real package and class name.
        String className = "com.norbevia.caf.CAFLibraryPrivateException";
        
        addStatusDescription(className, LIBRARY_NOT_INITIALIZED, "library not initialized");
        addStatusDescription(className, SECURE_ERROR_FAILED, "secure error failed");
        addStatusDescription(className, INVALID_PARAMETER, "invalid parameter");
        addStatusDescription(className, CHECK_URL_HOST_DOMAIN_FAILED, "check URL host domain failed");
        addStatusDescription(className, TP_XSS_ENCODE_FAILED, "third party XSS encode failed");
        addStatusDescription(className, GET_CAF_JAVASCRIPT_CONFIG_FAILED, "get CAF Javascript config failed");
        addStatusDescription(className, SIGN_AND_WRAP_FAILED, "sign and wrap failed");
        addStatusDescription(className, UNWRAP_SIGNATURE_FAILED, "unwrap signature");
        addStatusDescription(className, PASSPORT_REQUIRED, "passport required");
        addStatusDescription(className, CHECK_CACHED_CAPABILITY_FAILED, "check cached capability failed");
        addStatusDescription(className, GET_CACHED_CAPABILITIES_FAILED, "get cached capabilities failed");
        addStatusDescription(className, GET_CONTEXT_ID_FAILED, "get context id failed");
        addStatusDescription(className, INVALID_COMPONENT, "invalid component");
        addStatusDescription(className, IS_SAFE_URL_FAILED, "is safe URL failed");
    }
    
    /**
     * The three constructors accept a status code, a causing exception, or both, and hand them
     * unchanged to CAFException.
     */
    public CAFLibraryPrivateException(int statusCode)
    {
        super(statusCode);
    }

    public CAFLibraryPrivateException(Exception cause)
    {
        super(cause);
    }

    public CAFLibraryPrivateException(Exception cause, int statusCode)
    {
        super(cause, statusCode);
    }
}
