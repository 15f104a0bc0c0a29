/*
 * Defines the numeric status codes carried by CAFFirewallException and pairs each with a readable
 * description in a static initializer. Every constant declared here has exactly one registration,
 * and the numbers are sparse, so a new code must pick an unused value and add its own
 * registration. The constructors pass the cause and status straight to CAFException.
 * CAFFactoryImpl and CAFExceptionUtilities throw these codes from the configure, property,
 * protect, handler and terminate paths.
 */
package com.norbevia.caf;

import com.norbevia.caf.common.CAFException;

/** 
 * CAFFirewallException is the exception raised by the
 * CAF firewall classes.
 */ 
public class CAFFirewallException extends CAFException
{   
    /**
     * A fixed serial version keeps serialized instances compatible while the class's shape stays
     * compatible.
     */
    private static final long serialVersionUID = 42L;
    
    public static final int BAD_CALL_SEQUENCE = 0;
    /**
     * Passed to handleConfigException when configure fails; after such a failure the CAM factory
     * is released if the firewall was not yet configured.
     */
    public static final int FIREWALL_CONFIGURE_FAILED = 1;
    
    public static final int FIREWALL_CANNOT_CREATE_HANDLER = 3;  
    /**
     * Used when createCAFHandler fails, including when the firewall is not configured.
     */
    public static final int REQUEST_PROCESS_REQUEST_FAILED = 4;   
    
    /**
     * Thrown by initCAMFactory when the CAM factory cannot be initialized.
     */
    public static final int CAM_INIT_FAILED = 12; 
    public static final int FIREWALL_TERMINATE_FAILED = 15;
    
        /**
         * Codes 18 to 20 are the fallback statuses CAFExceptionUtilities uses when its own
         * wrapping or logging fails.
         */
        public static final int HANDLE_EXCEPTION_FAILED = 18;
    public static final int HANDLE_CONFIGURATION_EX_FAILED = 19;
    public static final int HANDLE_IO_EXCEPTION_FAILED = 20;    
    /*
     * The third party XSS characters were null.
     */
    public static final int TP_XSS_CHARS_NULL = 23;
    public static final int SECURE_LOG_HANDLER_FAILED = 24;
    /**
     * Thrown by the property getters when a name is missing from the property cache or holds a
     * value of another type.
     */
    public static final int PROPERTY_QUERY_VALUE_NOT_VALID = 25;
    public static final int FIREWALL_GETBOOLEANPROP_FAILED = 26;
    public static final int FIREWALL_GETSTRINGPROP_FAILED = 27;
    /**
     * Used when protect fails, which includes calls made before configure has succeeded.
     */
    public static final int FIREWALL_PROTECT_FAILED = 28;
    
    public static final int BAD_ENCODING = 32;  
    
    public static final int VALIDATE_COOKIES_FAILED = 34;   
    public static final int PASSPORT_REQUIRED = 40;
    
    /**
     * Thrown by the configuration check; it carries the first recorded exception as its cause when
     * one exists.
     */
    public static final int FIREWALL_NOT_CONFIGURED = 42;   
    /**
     * Fallback status for handleLibraryException, wrapped in a CAFLibraryException.
     */
    public static final int HANDLE_LIBRARY_EXCEPTION_FAILED = 48;
    public static final int MODIFY_INPUT_FAILED = 51;
    public static final int XPATH_MATCHES_NO_NODE = 52;     
    public static final int IS_CONTEXT_ID_REQUIRED_FAILED = 54;
    public static final int MATCH_BY_PATTERN_NAME_FAILED = 57;
    public static final int CHECK_AND_UNWRAP_CONTEXT_ID_FAILED = 60;
    public static final int CREATE_SIGNING_SESSION_FAILED = 61;
    
    /**
     * Runs once when the class is initialized; each registration is keyed by the literal class
     * name below, which repeats this class's fully qualified name, so moving or renaming the class
     * means updating it.
     */
    static
    {
        String className = "com.norbevia.caf.CAFFirewallException";
        
        addStatusDescription(className, BAD_CALL_SEQUENCE,           
                                                        "bad call sequence");
        
        addStatusDescription(className, FIREWALL_CONFIGURE_FAILED,           
                                                        "firewall configure failed");
        
        addStatusDescription(className, FIREWALL_CANNOT_CREATE_HANDLER,              
                                                        "firewall cannot create handler");
        addStatusDescription(className, REQUEST_PROCESS_REQUEST_FAILED,              
                                                        "request process request failed");
        
        addStatusDescription(className, CAM_INIT_FAILED,             
                                                        "CAM initialization failed");
        
        addStatusDescription(className, FIREWALL_TERMINATE_FAILED,               
                                                        "firewall terminate failed");                                                   
        
                addStatusDescription(className, HANDLE_EXCEPTION_FAILED,         
                                                        "handle exception failed");                     
                addStatusDescription(className, HANDLE_CONFIGURATION_EX_FAILED,  
                                                        "handle configuration exception failed");                       
                addStatusDescription(className, HANDLE_IO_EXCEPTION_FAILED,      
                                                        "handle IO exception failed");               
    
        addStatusDescription(className, TP_XSS_CHARS_NULL,
                "third party XSS characters null");
        
        addStatusDescription(className, SECURE_LOG_HANDLER_FAILED,
                "secure log handler failed");
        addStatusDescription(className, PROPERTY_QUERY_VALUE_NOT_VALID,
                "the property query value is not valid");        
        addStatusDescription(className, FIREWALL_GETBOOLEANPROP_FAILED,
                                                        "firewall getBooleanProperty failed");
        addStatusDescription(className, FIREWALL_GETSTRINGPROP_FAILED,
                                                        "firewall getStringProperty failed");
        addStatusDescription(className, FIREWALL_PROTECT_FAILED,
                                                        "firewall protect failed");                             
                
        addStatusDescription(className, BAD_ENCODING,
                "bad encoding");   
                
        addStatusDescription(className, VALIDATE_COOKIES_FAILED,
                                                        "validate cookies failed");                                     
        
        addStatusDescription(className, PASSPORT_REQUIRED,
                                                        "passport required");   
        
        addStatusDescription(className, FIREWALL_NOT_CONFIGURED,
                                                        "firewall not configured");
        
        addStatusDescription(className, HANDLE_LIBRARY_EXCEPTION_FAILED,
                "handle library exception failed");  
        
        addStatusDescription(className, MODIFY_INPUT_FAILED,
                "modify input failed");  
        
        addStatusDescription(className, XPATH_MATCHES_NO_NODE,
                "xpath matches no node");  
        
       addStatusDescription(className, IS_CONTEXT_ID_REQUIRED_FAILED,
               "is context id required failed");

       addStatusDescription(className, MATCH_BY_PATTERN_NAME_FAILED,
               "match by pattern name failed");

       addStatusDescription(className, CHECK_AND_UNWRAP_CONTEXT_ID_FAILED,
               "check and unwrap context id failed");
       
       addStatusDescription(className, CREATE_SIGNING_SESSION_FAILED,
               "create signing session failed");
    }
    
    /**
     * Status-only form, used when there is no underlying cause, such as a not-configured check
     * with no recorded first exception.
     */
    public CAFFirewallException(int status)
    {
        super(status);

    }
    
    /**
     * Cause-only form; the status is left to CAFException's handling of a bare cause.
     */
    public CAFFirewallException(
        Exception cause)
    {
        super(cause);
    }
    
    /**
     * The form _handleException uses, keeping both the caught exception and the caller's status.
     */
    public CAFFirewallException( Exception cause, int status)
    {
        super(cause, status);
    }
}
