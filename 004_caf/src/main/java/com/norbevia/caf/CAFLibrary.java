package com.norbevia.caf;

import com.norbevia.caf.cache.CAFACLCapabilityCache;
import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.common.CAFGlobals;
import com.norbevia.caf.config.CAFConfig;
import com.norbevia.caf.logging.CAFLog;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.HashSet;

/**
 * Public API for protecting output.
 */
public class CAFLibrary 
{
	private static boolean m_initialized = false;
	
	/**
	 * Must run before the public methods below. Until then they fail with LIBRARY_NOT_INITIALIZED.
	 */
	protected static void initialize()
	{
		m_initialized = true;
	}
	
    /**
     * Create a secure error ID and log the real error message and its error ID 
     * to log file.
     * 
     * @param errorDetails
     *        The real error message to be logged.
     * @param passport
     *        The passport associated with the current user's session. If the secure error 
     *        flag is disabled or the current user passport is meant for special users who 
     *        can receive the detailed error message, then no secure error code
     *        will be returned meaning that the real error message should be displayed.
     * @return The secure error ID associated with the real error message.
     * @throws CAFLibraryException
     *       
     */
    public static String secureError(String errorDetails, String passport) throws CAFLibraryException
    {
		// Every CAFException, including the initialization check, goes to handleLibraryException
		// with SECURE_ERROR_FAILED. The null return is reached only if that call does not throw.
		try {
			if (!m_initialized)
				throw new CAFLibraryPrivateException(CAFLibraryPrivateException.LIBRARY_NOT_INITIALIZED);
			CAFLog.trace("library - secure error", "error details", errorDetails,
					CAFLog.TOP, "library");
            String res = null;
            // if we can send detailed error message, do nothing 
            if (CAFConfig.m_secureError && (passport==null || !CAFSecureErrorHandler.canReceiveDetailedErrors(passport)))
			{
				// Reached only when secure errors are on and the passport is null or not allowed
				// detailed errors, so a null passport always gets an ID here. A null result tells
				// the caller to show the real message.
				res = CAFProtector.generateSecureErrorId();
				CAFProtector.logSecureError(res, errorDetails);
			}
			return res;
		}
		catch (CAFException e) {
			CAFExceptionUtilities.handleLibraryException(e, CAFLibraryPrivateException.SECURE_ERROR_FAILED, true);
			return null;
		}
    }
	
    /**
     * Create a secure error ID and log the real error message and its error ID 
     * to log file.
     * 
     * @param errorDetails
     *        The real error message to be logged.
     * @param env
     *        The BI Bus Envelope associated with the current user's session. If the secure error 
     *        flag is disabled or the current user's envelope is meant for special users who 
     *        can receive the detailed error message, then no secure error code
     *        will be returned meaning that the real error message should be displayed.
     * @return The secure error ID associated with the real error message.
     * @throws CAFLibraryException
     *       
     */
    public static String secureError(String errorDetails, BIBusEnvelope env) throws CAFLibraryException
    {
		try {
			if (!m_initialized)
				throw new CAFLibraryPrivateException(CAFLibraryPrivateException.LIBRARY_NOT_INITIALIZED);
			CAFLog.trace("library - secure error", "error details", errorDetails,
					CAFLog.TOP, "library");
            String res = null;
            // if we can send detailed error message, do nothing 
            if (CAFConfig.m_secureError && (env==null || !CAFSecureErrorHandler.canReceiveDetailedErrors(env)))
			{
				// Same rule as the passport overload: with secure errors on, a null envelope
				// always gets an ID.
				res = CAFProtector.generateSecureErrorId();
				CAFProtector.logSecureError(res, errorDetails);
			}
			return res;
		}
		catch (CAFException e) {
			CAFExceptionUtilities.handleLibraryException(e, CAFLibraryPrivateException.SECURE_ERROR_FAILED, true);
			return null;
		}
    }
    
	
    /**
     * Check and XSS encode data from third party content.
     * 
     * @param getData
     *         The data to be XSS checked.
     * @return The data which has been XSS encoded if suspicious
     *         contents are detected. If no suspicious contents found or
     *         third party XSS checking disabled, then same data is returned.
     * @throws CAFLibraryException
     *       
     */
    public static String tpXSSEncode(String getData) throws CAFLibraryException
    {
		try {
			if (!m_initialized)
				throw new CAFLibraryPrivateException(CAFLibraryPrivateException.LIBRARY_NOT_INITIALIZED);
			// Parameter checking
			if (getData == null)
				throw new CAFLibraryPrivateException(CAFLibraryPrivateException.INVALID_PARAMETER);
			
			// Null input was rejected above, so this is never null. With third-party checking off,
			// the input is returned as is.
			String res = getData;
			
			if (CAFConfig.m_tpXSSCheckingUsed)
			{
				// encode only if a "%" or an XSS character is present
				if (getData.indexOf('%')!=-1 || CAFProtector.containsXSSChar(getData, null))
					res = CAFProtector.wrapAndXSSEncode(getData);
			}
			return res;
		}
		catch (CAFException e) {
			CAFExceptionUtilities.handleLibraryException(e, CAFLibraryPrivateException.TP_XSS_ENCODE_FAILED, true);
			return null;
		}
    }

    
    /**
     * Retrieves part of the CAF configuration that is relevant to JS layers.
     * 
     * @return the CAF configuration for JS layers
     * @throws CAFLibraryException
     *       
     */
    public static String getJavascriptConfig() throws CAFLibraryException
    {
		try {
			if (!m_initialized)
				throw new CAFLibraryPrivateException(CAFLibraryPrivateException.LIBRARY_NOT_INITIALIZED);
			return CAFProtector.getJavascriptConfig();
		}
		catch (CAFException e) {
			CAFExceptionUtilities.handleLibraryException(e, CAFLibraryPrivateException.GET_CAF_JAVASCRIPT_CONFIG_FAILED, true);
			return null;
		}
    }
    
    
    /**
     * Sign and wrap the passed data corresponding to the passed
     * passport.
     * 
     * @param data
     *         The data to be signed and wrapped.
     * @param passport
     *         The passport used to build the secret key used for signing.
     * @return The data which has digest and other protection appended to it.
     * @throws CAFLibraryException
     *       
     */
    public static String signAndWrap(String data, String passport) throws CAFLibraryException
    {
		try {
			if (!m_initialized)
				throw new CAFLibraryPrivateException(CAFLibraryPrivateException.LIBRARY_NOT_INITIALIZED);
			// passport required
			if (passport==null || passport.length()==0)
				throw new CAFLibraryPrivateException(CAFLibraryPrivateException.PASSPORT_REQUIRED);
            // The passport check above runs even when validation is off. In that case the data
            // comes back unsigned.
            String res = data;
			if (CAFConfig.m_validationEnabled)
				res = CAFProtector.signAndWrap(data, passport, null);
			if (CAFLog.isTracingEnabled) {
				CAFLog.trace("library - signAndWrap()", "data", data,
						CAFLog.DEBUG, "library");
				CAFLog.trace("library - signAndWrap()", "returned value", res,
						CAFLog.DEBUG, "library");
			}
			return res;

		}
		catch (CAFException e) {
			CAFExceptionUtilities.handleLibraryException(e, CAFLibraryPrivateException.SIGN_AND_WRAP_FAILED, true);
			return null;
		}
    }

    
    /**
     * Remove the signature wrapping from the passed data.
     * 
     * @param data
     *         The signed and wrapped data.
     * @return The unwrapped data, or the same data if validation is disabled.
     * @throws CAFLibraryException
     *       
     */
    public static String unwrapSignature(String data) throws CAFLibraryException
    {
		try {
			if (!m_initialized)
				throw new CAFLibraryPrivateException(CAFLibraryPrivateException.LIBRARY_NOT_INITIALIZED);
            String res = data;
			if (CAFConfig.m_validationEnabled)
			{
				// With validation on, empty input gives an empty string without calling the
				// validator. A null data reaches length() and throws NullPointerException, which
				// this catch does not handle.
				res = "";
				if (data.length() > 0)
					res = CAFValidator.unwrapSignature(data, null);
			}
			if (CAFLog.isTracingEnabled)
				CAFLog.trace("library - unwrapSignature()", "data", data, "returned value", res,
						CAFLog.DEBUG, "library");
			return res;
		}
		catch (CAFException e) {
			CAFExceptionUtilities.handleLibraryException(e, CAFLibraryPrivateException.UNWRAP_SIGNATURE_FAILED, true);
			return null;
		}
    }

    
    /**
     * Validate URL to ensure it has a valid domain.
     * 
     * @param url
     *         The URL to verify.
     * @return True if URL has a valid domain, false otherwise.
     * @throws CAFLibraryException
     *       
     */
    public static boolean checkURLHostDomain(String url) throws CAFLibraryException
    {
		try {
			boolean ret = false;
			// The validation check comes before the initialization check. With validation off,
			// this returns true even before initialize().
			if (!CAFConfig.m_validationEnabled)
				ret = true;
			else if (!m_initialized)
				throw new CAFLibraryPrivateException(CAFLibraryPrivateException.LIBRARY_NOT_INITIALIZED);
			else
				ret = CAFValidator.checkURLHostDomain(url);
			return ret;
		}
		catch (CAFException e) {
			CAFExceptionUtilities.handleLibraryException(e, CAFLibraryPrivateException.CHECK_URL_HOST_DOMAIN_FAILED, true);
			return false;
		}
    }

    /**
     * Determines whether the URL is safe to turn into a link.
     *   
     * @param url
     *         The URL to verify.
     * @return true if the url in question is safe to turn into a link, false if otherwise
     * @throws CAFLibraryException
     *       
     */
    public static boolean isSafeURL(String url) throws CAFLibraryException
    {
		try {
			boolean ret = false;
			// As in checkURLHostDomain, this returns true when validation is off, whether or not
			// the library was initialized.
			if (!CAFConfig.m_validationEnabled)
				ret = true;
			else if (!m_initialized)
				throw new CAFLibraryPrivateException(CAFLibraryPrivateException.LIBRARY_NOT_INITIALIZED);
			else
				ret = CAFValidator.isSafeURL(url);
			return ret;
		}
		catch (CAFException e) {
			CAFExceptionUtilities.handleLibraryException(e, CAFLibraryPrivateException.IS_SAFE_URL_FAILED, true);
			return false;
		}
    }

    
    /**
     * Retrieves the set of capabilities associated with a passport (as cached by the CAF)
     * @param passport The passport
     * @returns The set of capabilities.
     * @throws CAFLibraryException
     */
    public static HashSet getCachedCapabilities( String passport )
    	throws CAFLibraryException
	{
		try {
			if (!m_initialized)
				throw new CAFLibraryPrivateException(CAFLibraryPrivateException.LIBRARY_NOT_INITIALIZED);

			return CAFACLCapabilityCache.staticGetCapabilities(passport, true);
		}
		catch (CAFException e) {
			// When the root cause is a SoapFaultException, the failure is only traced and
			// not logged; otherwise the exception is logged as usual.
			boolean log = true;
            Exception cause = e.getRootCause();
            if ((cause != null) && (cause instanceof SoapFaultException)) {
            	// A tracing failure is swallowed so that it cannot replace the exception being
            	// reported.
            	try {
            		CAFLog.trace("library - get cached capabilities - cause is SOAP fault exception", CAFLog.DEBUG, "library");
            	}
            	catch (CAFException e1) {
            		// a tracing failure is ignored here
            	}
            	log = false;
            }
            // log is false only when the root cause is a SoapFaultException.
            CAFExceptionUtilities.handleLibraryException(e, CAFLibraryPrivateException.GET_CACHED_CAPABILITIES_FAILED, log);
			return null;
		}
	}

    
    /**
     * Generates a context id associated with the passport and component.
     * @param component
     * @param passport
     * @return The context id
     * @throws CAFLibraryException
     */
    public static String getContextId(String component, String passport) throws CAFLibraryException
    {
		try {
			if (!m_initialized)
				throw new CAFLibraryPrivateException(CAFLibraryPrivateException.LIBRARY_NOT_INITIALIZED);
			// passport required
			if (passport==null || passport.length()==0)
				throw new CAFLibraryPrivateException(CAFLibraryPrivateException.PASSPORT_REQUIRED);
			// comp name required
			if ((component == null || !CAFGlobals.checkComponentName(component)))
				throw new CAFLibraryPrivateException(CAFLibraryPrivateException.INVALID_COMPONENT);
				
			return CAFProtector.getContextId(component, passport, null);
		}
		catch (CAFException e) {
			CAFExceptionUtilities.handleLibraryException(e, CAFLibraryPrivateException.GET_CONTEXT_ID_FAILED, true);
			return null;
		} 
    }
}
