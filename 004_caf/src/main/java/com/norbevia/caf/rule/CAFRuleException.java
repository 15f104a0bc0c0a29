/*
 * Extends CAFException with integer status codes for failures while loading rule files, parsing
 * patterns, cookies and variables, and validating input. A static block registers a text
 * description for each code under this class's fully qualified name through the inherited
 * addStatusDescription. The constructors take a status, a causal exception, or both, and pass them
 * straight to CAFException. The codes are not contiguous, so a code's value is an identifier and
 * not an index into any list.
 */
package com.norbevia.caf.rule;

import com.norbevia.caf.common.CAFException;

/**
 * Extends CAFException with rule-related status codes.
 * 
 */
public class CAFRuleException extends CAFException
{
	/**
	 * A fixed value, so serialized instances are matched by this number and not by one the runtime
	 * would compute from the class shape.
	 */
	private static final long serialVersionUID = 42;

	
	/**
	 * Callers pass these values to the constructors; for example, CAFPattern.parse throws with
	 * ATTRIBUTE_CONFLICT_WITH_SUBSTITUTE (23) when substitute is combined with override or reject.
	 */
	public static final int
		RULE_FILE_READ_FAILED = 0,
		RULES_INITIALIZE_FAILED = 1,
		REFERENCE_TO_UNKNOWN_PATTERN = 2,
		INVALID_SIGNATURE = 3,
		NO_SIGNATURE = 4,
		FILE_INPUT_STREAM_CREATION_FAILED = 5,
		VALIDATION_RULE_CONSTRUCTOR_FAILED = 7,
		PARSE_XML_RULES_FAILED = 8,
		CONTAINS_INVALID_CHAR_FAILED = 9,
		PATTERN_CONSTRUCTOR_FAILED = 10,
		PARSE_PATTERN_DEFS_FAILED = 11,
		IS_ELEMENT_VALID_FAILED = 13,
		IS_VARIABLE_VALID_FAILED = 14,
		IS_COOKIE_VALID_FAILED = 15,
		PROCESS_OBFUSCATED_FILE_FAILED = 17,
		INVALID_XML_REFERENCE_ID = 21,			   // Used when an element is referenced with an id that no element defines
		ATTRIBUTE_CONFLICT_WITH_SUBSTITUTE = 23, // Used when an attribute is set with substitute = true and one of (override,reject) is also set
		APPLY_SUBSTITUTE_PATTERNS_FAILED = 24, 
		INVALID_VALIDATION_FUNCTION = 46,
		VALIDATION_FUNCTION_EXCEPTION = 47,
		FUNCTION_RETHROW_FAILED = 55,
		UNKNOWN_THROWABLE = 56,
		PARSE_COOKIES_FAILED = 57,
		PARSE_VARIABLES_FAILED = 58,
		PATTERN_CONSTRUCTOR2_FAILED = 66,
		LOOKUP_DYNAMIC_VARIABLE_FAILED = 71,
		INVALID_SIGN_OVERRIDE = 73,
		VALIDATE_AND_UPDATE_DOC_FAILED = 74,
		POSTCHECK_FAILED = 75,
		JSON_FAILED = 76;
		
	
	

	static {
		// The key is a literal string, so renaming or moving the class leaves it unchanged; the
		// string has to be edited to keep it equal to the new name.
		String className = "com.norbevia.caf.rule.CAFRuleException";
		// The static block runs once, when the class is initialized, so every description is
		// registered before any instance is constructed.
		addStatusDescription(className, RULE_FILE_READ_FAILED, "failed to read rule file");
		addStatusDescription(className, RULES_INITIALIZE_FAILED, "rules initialize failed");
		addStatusDescription(className, REFERENCE_TO_UNKNOWN_PATTERN, "reference to unknown pattern");
		addStatusDescription(className, INVALID_SIGNATURE, "invalid signature");
		addStatusDescription(className, NO_SIGNATURE, "no signature");
		addStatusDescription(className, FILE_INPUT_STREAM_CREATION_FAILED, "file input stream creation failed");
		addStatusDescription(className, VALIDATION_RULE_CONSTRUCTOR_FAILED, "validation rule constructor failed");
		addStatusDescription(className, PARSE_XML_RULES_FAILED, "parse XML rules failed");
		addStatusDescription(className, CONTAINS_INVALID_CHAR_FAILED, "contains invalid char failed");
		addStatusDescription(className, PATTERN_CONSTRUCTOR_FAILED, "pattern constructor failed");
		addStatusDescription(className, PARSE_PATTERN_DEFS_FAILED, "pattern constructor failed");
		addStatusDescription(className, IS_ELEMENT_VALID_FAILED, "is element valid failed");
		addStatusDescription(className, IS_VARIABLE_VALID_FAILED, "is variable valid failed");
		addStatusDescription(className, IS_COOKIE_VALID_FAILED, "is cookie valid failed");
		addStatusDescription(className, PROCESS_OBFUSCATED_FILE_FAILED, "process obfuscated file failed");
		addStatusDescription(className, INVALID_XML_REFERENCE_ID, "xml element was referenced with an unknown id");
		// This text belongs to the code that CAFPattern.parse throws when substitute="true"
		// appears together with override or reject.
		addStatusDescription(className, ATTRIBUTE_CONFLICT_WITH_SUBSTITUTE, "attribute conflict with substitute");
		addStatusDescription(className, APPLY_SUBSTITUTE_PATTERNS_FAILED, "apply substitute patterns failed");
		addStatusDescription(className, INVALID_VALIDATION_FUNCTION, "missing or invalid validation function");
		addStatusDescription(className, VALIDATION_FUNCTION_EXCEPTION, "exception during call to validation function");
		addStatusDescription(className, FUNCTION_RETHROW_FAILED, "function rethrow failed");
		addStatusDescription(className, UNKNOWN_THROWABLE, "unknown throwable");
		addStatusDescription(className, PARSE_COOKIES_FAILED, "parse cookies failed");
		addStatusDescription(className, PARSE_VARIABLES_FAILED, "parse variables failed");
		// This text belongs to the code that the two-argument CAFPattern constructor uses when it
		// wraps an exception.
		addStatusDescription(className, PATTERN_CONSTRUCTOR2_FAILED, "pattern constructor2 failed");
		addStatusDescription(className, LOOKUP_DYNAMIC_VARIABLE_FAILED, "lookup dynamic variable failed");
		addStatusDescription(className, INVALID_SIGN_OVERRIDE, "invalid sign override");
		addStatusDescription(className, VALIDATE_AND_UPDATE_DOC_FAILED, "validate and update document failed");
		addStatusDescription(className, POSTCHECK_FAILED, "postCheck failed validation");
		addStatusDescription(className, JSON_FAILED, "JSON failed validation");
		}

	/**
	 * Constructor with a status code.
	 * 
	 * @param status
	 *            status code for this throwable
	 */
	public CAFRuleException(int status)
	{
		// Carries only a status and no cause; CAFPattern.parse uses this form for both of its
		// validation failures.
		super(status);
	}

	/**
	 * Exception constructor creating a CAFRuleException from a regular <code>Exception</code>
	 * 
	 * @param except
	 *            the source <code>Exception</code>
	 */
	public CAFRuleException(Exception except)
	{
		// Wraps a cause without naming a rule status; which status the result reports depends on
		// CAFException.
		super(except);
	}

	/**
	 * Exception constructor that wraps another exception and assigns a <code>CAFRuleException</code> status code to the
	 * new exception.
	 * 
	 * @param except
	 *            the causal <code>Exception</code>
	 * @param status
	 *            <code>CAFRuleException</code> status code for the new exception
	 */
	public CAFRuleException(Exception except, int status)
	{
		// Keeps the cause and also attaches a rule status; CAFPattern(String, boolean) uses it
		// with PATTERN_CONSTRUCTOR2_FAILED.
		super(except, status);
	}
}
