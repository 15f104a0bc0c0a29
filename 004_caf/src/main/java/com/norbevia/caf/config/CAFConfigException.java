package com.norbevia.caf.config;

import com.norbevia.caf.common.CAFException;

/**
 * CAF configuration exception class
 */
public class CAFConfigException extends CAFException {
	/** Error indicating missing parameter in config file */
	public static final int MISSING_ENTRY = 0;
	/** Error indicating failure to load configuration */
	public static final int LOAD_FAILED = 1;
	/** Error indicating unable to read config file */
	public static final int CANT_READ_CONFIG_FILE = 2;
	/** Error indicating failuire to parse CCL configuration */
	public static final int CCL_CONFIGURE_FAILED = 3;
	/** Error indicating cannot open configuration file */
	public static final int FILE_INPUT_STREAM_CREATION_FAILED = 4;
	/** Error indicating failure to read or parse CAF configuration file */
	public static final int MANUAL_CONFIGURE_FAILED = 5;
	/** Error reading gateway definition from configuration file */
	public static final int GATEWAY_READ_FAILED = 6;
	/** Error indicating malformed url in configuration file */
	public static final int MALFORMED_URL = 7;
	/** Error indicating general failure to initialize */
	public static final int INITIALIZE_FAILED = 8;
	/** Error indicating invalid domain listed in the configuration */
	public static final int INVALID_DOMAIN = 9;
	/** Error reading domain list from config file */
	public static final int ADD_VALID_HOST_DOMAIN_LIST_FAILED = 10;
	/** Error indicating failure to set a configuration value */
	public static final int SET_VALUE_FAILED = 11;
	/** Error indicating signing requires validate protection */
	public static final int SIGNING_REQUIRES_VALIDATE_PROTECT = 12;
	/** Error indicating the configuration check failed */
	public static final int CHECK_CONFIG_FAILED = 14;
	/** Error indicating the XSS characters were not specified */
	public static final int MISSING_XSS_CHARS = 15;
	/** Error indicating the late initialization failed */
	public static final int LATE_INITIALIZE_FAILED = 17;
	/** Error indicating an invalid filter pattern */
	public static final int INVALID_FILTER_PATTERN = 19;
	/** Error indicating no top level CCL element */
	public static final int NO_TOP_CCL_ELEMENT = 21;
	/** Error indicating failure to refresh the configuration */
	public static final int REFRESH_CONFIG_FAILED = 23;

	static {
		// This runs once when the class loads, before any instance exists. A description is
		// registered per class name and status code, so each new code needs an entry here.
		String className = "com.norbevia.caf.config.CAFConfigException";

		// The codes are not contiguous; values between them, such as 13 and 16, have no
		// description here.
		addStatusDescription(className, MISSING_ENTRY, "missing entry");
		addStatusDescription(className, LOAD_FAILED, "load failed");
		addStatusDescription(className, CANT_READ_CONFIG_FILE, "can't read config file");
		addStatusDescription(className, CCL_CONFIGURE_FAILED, "CCL configure failed");
		addStatusDescription(className, FILE_INPUT_STREAM_CREATION_FAILED, "file input stream creation failed");
		addStatusDescription(className, MANUAL_CONFIGURE_FAILED, "manual configure failed");
		addStatusDescription(className, GATEWAY_READ_FAILED, "gateway read failed");
		addStatusDescription(className, MALFORMED_URL, "malformed URL");
		addStatusDescription(className, INITIALIZE_FAILED, "initialize failed");
		addStatusDescription(className, INVALID_DOMAIN, "invalid domain");
		addStatusDescription(className, ADD_VALID_HOST_DOMAIN_LIST_FAILED, "add valid host domain list failed");
		addStatusDescription(className, SET_VALUE_FAILED, "set value failed");
		addStatusDescription(className, SIGNING_REQUIRES_VALIDATE_PROTECT, "signing requires validate protect");
		addStatusDescription(className, CHECK_CONFIG_FAILED, "configuration check failed");
		addStatusDescription(className, MISSING_XSS_CHARS, 
				"a list of xss chars is required when third party xss checking is enabled");
		addStatusDescription(className, LATE_INITIALIZE_FAILED, "late initialize failed");
		addStatusDescription(className, INVALID_FILTER_PATTERN, "error while compiling pattern in caf_logFilterPatterns" );
		addStatusDescription(className, NO_TOP_CCL_ELEMENT, "no top CCL element");
		addStatusDescription(className, REFRESH_CONFIG_FAILED, "refresh config failed");
	}

	/**
	 * Constructor
	 * @param status Error code identifying the failure
	 */
	public CAFConfigException(int status) {
		super(status);
	}

	/**
	 * Constructor
	 * @param cause Causing exception
	 */
	public CAFConfigException(Exception cause) {
		super(cause);
	}

	/**
	 * Constructor
	 * @param cause Causing exception
	 * @param status Error code identifying the failure
	 */
	public CAFConfigException(Exception cause, int status) {
		// CAFConfig nests these wrappers. A rejected domain during initialize becomes
		// INVALID_DOMAIN, inside CHECK_CONFIG_FAILED, inside LATE_INITIALIZE_FAILED.
		super(cause, status);
	}
}
