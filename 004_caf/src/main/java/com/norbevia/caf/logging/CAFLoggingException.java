/*
 * Exception for logging failures, carrying a status code. A static initializer registers a text
 * description for each code with CAFException under this class's name. The constructors pass a
 * status, a cause, or both, straight to CAFException.
 */
package com.norbevia.caf.logging;

import com.norbevia.caf.common.CAFException;

public class CAFLoggingException extends CAFException 
{
	public static final int CONSTRUCTOR_FAILED			= 0;
	public static final int INITIALIZE_FAILED			= 2;
	public static final int LOG_TO_IPF_AUDIT_FAILED		= 4;
	public static final int LOG_TO_IPF_TRACE_FAILED		= 5;
	public static final int INVALID_LOGGER_NAME			= 6;
	
	/**
	 * Runs once when the class is first initialized, so the descriptions are registered before any
	 * instance is created.
	 */
	static
	{
		String className = "com.norbevia.caf.logging.CAFLoggingException";
		CAFException.addStatusDescription(className, CONSTRUCTOR_FAILED, "constructor failed");
		CAFException.addStatusDescription(className, INITIALIZE_FAILED, "ininitailize failed");
		CAFException.addStatusDescription(className, LOG_TO_IPF_AUDIT_FAILED, "log to IPF audit failed");
		CAFException.addStatusDescription(className, LOG_TO_IPF_TRACE_FAILED, "log to IPF trace failed");
		CAFException.addStatusDescription(className, INVALID_LOGGER_NAME, "invalid logger name");
	}
	
	public CAFLoggingException(int status)
	{
		super(status);
	}
	
	public CAFLoggingException(Exception cause)
	{
		super(cause);
	}
	
	/**
	 * CAFLog uses this form to keep the underlying exception together with the failing step's
	 * code.
	 */
	public CAFLoggingException(Exception cause, int status)
	{
		super(cause, status);
	}
}
