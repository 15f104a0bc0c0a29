/*
 * Carries an integer status code for failures in CAFValidator, whose methods catch any exception
 * and rethrow it wrapped here with the code matching the failed step. A static block registers a
 * text description for each code when the class loads, and the constructors pass the cause and/or
 * status to CAFException.
 */
package com.norbevia.caf;

import com.norbevia.caf.common.CAFException;

/** Validator exception.
	 */
public class CAFValidatorException extends CAFException
{
	private static final long serialVersionUID = 42L;
	
	/**
	 * Each code is a distinct key for its description below; a new code needs both a constant and
	 * a registration.
	 */
	public static final int VALIDATE_VARIABLE_FAILED = 1;
	public static final int UNWRAP_AND_CHECK_SIGNATURE_FAILED = 2;
	public static final int CHECK_GLOBAL_XML_RULE_FAILED = 4;
	public static final int CHECK_CONTEXT_ID_FAILED = 6;
	public static final int LOAD_SOAP_HEADER_FAILED = 7;
	public static final int UNWRAP_SIGNATURE_FAILED = 8;
	public static final int CHECK_HMAC_FAILED = 9;
	public static final int VALIDATE_COOKIE_FAILED = 10;
	public static final int UNWRAP_WEB64_FAILED = 11;
	public static final int CHECK_SIGNATURE_FAILED = 15;
	public static final int CHECK_SECURE_STATE_FAILED = 16;
	public static final int CHECK_URL_HOST_DOMAIN_FAILED = 17;

	static
	{
		// Descriptions are registered under this literal name together with the code.
		String className = "com.norbevia.caf.CAFValidatorException";

		addStatusDescription(className, VALIDATE_VARIABLE_FAILED, "validate variable failed");
		addStatusDescription(className, UNWRAP_AND_CHECK_SIGNATURE_FAILED, "unwrap and check signature failed");
		addStatusDescription(className, CHECK_GLOBAL_XML_RULE_FAILED, "check global XML rule failed");
		addStatusDescription(className, CHECK_CONTEXT_ID_FAILED, "check context id failed");
		addStatusDescription(className, LOAD_SOAP_HEADER_FAILED, "error while loading SOAP header");
		addStatusDescription(className, UNWRAP_SIGNATURE_FAILED, "unwrap signature failed");
		addStatusDescription(className, CHECK_HMAC_FAILED, "check HMAC failed");
		addStatusDescription(className, VALIDATE_COOKIE_FAILED, "validate cookie failed");
		addStatusDescription(className, UNWRAP_WEB64_FAILED, "unwrap web64 failed");
		addStatusDescription(className, CHECK_SIGNATURE_FAILED, "check signature failed");
		addStatusDescription(className, CHECK_SECURE_STATE_FAILED, "check secure state failed");
		addStatusDescription(className, CHECK_URL_HOST_DOMAIN_FAILED, "check URL host domain failed");
	}

	/**
	 * Status only, with no underlying cause.
	 */
	public CAFValidatorException(int status)
	{
		super(status);
	}

	public CAFValidatorException(Exception cause)
	{
		super(cause);
	}

	/**
	 * The form CAFValidator uses, keeping the caught exception as the cause alongside the status.
	 */
	public CAFValidatorException(Exception cause, int status)
	{
		super(cause, status);
	}
}
