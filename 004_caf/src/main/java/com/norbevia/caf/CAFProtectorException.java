/*
 * Defines status codes for failures in output protection and registers a description for each code
 * when the class loads. The codes fall into two groups: syntax errors found while parsing the
 * output protect syntax, and failures of the protection operations themselves. Code that throws
 * this exception picks a constant and passes it to one of the constructors, alone or with the
 * exception that caused it.
 */
package com.norbevia.caf;

import com.norbevia.caf.common.CAFException;

/**
 * Exception thrown by CAFProtector & friends.
 */
public class CAFProtectorException extends CAFException
{
    private static final long serialVersionUID = 42L;
    
	/**
	 * Codes 0 through 10 are the parsing errors, and each of their descriptions below begins with
	 * the same syntax-error prefix.
	 */
	public static final int MALFORMED_PATTERN = 0;
	public static final int PARSING = 1;
	public static final int PARSING_OUTOFBOUNDS = 2;
	public static final int PARSING_INVALIDCHARS_IN_ACTIONNAME = 3;
	public static final int PARSING_EOI_NOT_EXPECTED = 4;
	public static final int PARSING_CLOSETAG_MISSING = 5;
	public static final int PARSING_CLOSETAG_UNEXPECTED = 6;
	public static final int PARSING_UNKNOWN_TOKEN = 7;
	public static final int PARSING_TAG_NOT_CLOSED = 8;
	public static final int PARSING_EXPECTED_ACTION = 9;
	public static final int PARSING_NO_BLANK_ACTION_OR_VALUE = 10;

    /**
     * From 11 upward, the values 16, 20 to 22 and 24 have no constant in this class.
     */
    public static final int SECURE_LOG_FAILED = 11;
    public static final int DO_ACTIONS_FAILED = 12;
    /**
     * Numbers are not shared across exception classes. PASSPORT_REQUIRED is 13 here but 9 in
     * CAFLibraryPrivateException, and SIGN_AND_WRAP_FAILED is 17 here but 7 there. A code
     * therefore has meaning only together with the class whose static block described it.
     */
    public static final int PASSPORT_REQUIRED = 13;
    public static final int BAD_INPUT_VALUE = 14;
    public static final int BAD_ENCODING = 15;
    public static final int SIGN_AND_WRAP_FAILED = 17;
    public static final int S7_ENCODE_XSS_URL_FAILED = 18;
    public static final int WRAP_AND_XSS_ENCODE_FAILED = 19;
    public static final int GET_CONTEXT_ID_FAILED = 23;
    public static final int S7_DECODE_XSS_CHARS_FAILED = 25;
    public static final int WEB64_AND_WRAP_FAILED = 26;
    public static final int PARSE_DECODE_S7_XSS_FAILED = 27;
    public static final int PARSE_DECODE_OPTIMIZED_XSS_FAILED = 28;
    public static final int INVALID_PARAMETER = 29;
    public static final int IS_SAFE_URL_FAILED = 30;
    public static final int HMAC_WEB64_AND_WRAP_FAILED = 31;
    public static final int COMPONENT_REQUIRED = 32;
    
    // initialize status descriptions for this exception
    static {
        // Descriptions are registered under this literal name, so it must match the real package
        // and class name if either changes.
        String className = "com.norbevia.caf.CAFProtectorException";
        
        addStatusDescription(className, MALFORMED_PATTERN, "malformed pattern");
        addStatusDescription(className, PARSING, "syntax error parsing output protect syntax");
        addStatusDescription(className, PARSING_OUTOFBOUNDS, "syntax error parsing output protect syntax: out of bounds");
        addStatusDescription(className, PARSING_INVALIDCHARS_IN_ACTIONNAME, "syntax error parsing output protect syntax: invalid chars in action name");

        addStatusDescription(className, PARSING_EOI_NOT_EXPECTED, "syntax error parsing output protect syntax: end of input unexpected");
        addStatusDescription(className, PARSING_CLOSETAG_MISSING, "syntax error parsing output protect syntax: close tag missing");
        addStatusDescription(className, PARSING_CLOSETAG_UNEXPECTED, "syntax error parsing output protect syntax: close tag unexpected");
        addStatusDescription(className, PARSING_UNKNOWN_TOKEN, "syntax error parsing output protect syntax: unknown token");
        addStatusDescription(className, PARSING_TAG_NOT_CLOSED, "syntax error parsing output protect syntax: tag not closed properly");
        addStatusDescription(className, PARSING_EXPECTED_ACTION, "syntax error parsing output protect syntax: action missing");
        addStatusDescription(className, PARSING_NO_BLANK_ACTION_OR_VALUE, "syntax error parsing output protect syntax: action or value missing");
        
        addStatusDescription(className, SECURE_LOG_FAILED, "secure log failed");
        addStatusDescription(className, DO_ACTIONS_FAILED, "do actions failed");
        addStatusDescription(className, PASSPORT_REQUIRED, "passport required");
        addStatusDescription(className, BAD_INPUT_VALUE, "bad input value");
        addStatusDescription(className, BAD_ENCODING, "bad encoding");
        addStatusDescription(className, SIGN_AND_WRAP_FAILED, "sign and wrap failed");
        addStatusDescription(className, S7_ENCODE_XSS_URL_FAILED, "series 7 encode XSS URL failed");
        addStatusDescription(className, WRAP_AND_XSS_ENCODE_FAILED, "wrap and XSS encode failed");
        addStatusDescription(className, GET_CONTEXT_ID_FAILED, "get context id failed");
        addStatusDescription(className, S7_DECODE_XSS_CHARS_FAILED, "series 7 decode XSS characters failed");
        addStatusDescription(className, WEB64_AND_WRAP_FAILED, "web64 encode and wrap failed");
        addStatusDescription(className, PARSE_DECODE_S7_XSS_FAILED, "parse and decode Series 7 XSS failed");
        addStatusDescription(className, PARSE_DECODE_OPTIMIZED_XSS_FAILED, "parse and decode optimized XSS failed");
        addStatusDescription(className, INVALID_PARAMETER, "invalid parameter");
        addStatusDescription(className, IS_SAFE_URL_FAILED, "is safe URL failed");
        addStatusDescription(className, HMAC_WEB64_AND_WRAP_FAILED, "HMAC web64 and wrap failed");
        addStatusDescription(className, COMPONENT_REQUIRED, "component required");
    }
    
    /**
     * The three constructors take a status code, a causing exception, or both, and pass them
     * unchanged to CAFException.
     */
    public CAFProtectorException(int statusCode)
    {
        super(statusCode);
    }

    public CAFProtectorException(Exception cause)
    {
        super(cause);
    }

    public CAFProtectorException(Exception cause, int statusCode)
    {
        super(cause, statusCode);
    }
}
