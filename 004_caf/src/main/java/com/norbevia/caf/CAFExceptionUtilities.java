/*
 * Converts a caught exception into the exception type each caller boundary expects, and always
 * throws it instead of returning. Each public method except handleLibraryException goes through
 * _handleException, which wraps the cause in a CAFFirewallException with the caller's status, logs
 * it and records it as the first exception if none is stored yet. CAFFactoryImpl reads that record
 * through getFirstException when it reports that the firewall is not configured. If wrapping or
 * logging itself throws, a fixed fallback status from CAFFirewallException replaces the caller's
 * status.
 */
package com.norbevia.caf;

import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.common.CAFValidationException;
import com.norbevia.caf.ext.CAFExtConfigurationException;
import com.norbevia.caf.ext.CAFExtRuntimeException;
import com.norbevia.caf.logging.CAFLog;

import java.io.IOException;

/** 
 * Utilities to handle CAFException
 */
public class CAFExceptionUtilities 
{ 
    /**
     * Set by the first call to _handleException and never cleared by this class, so it keeps the
     * earliest failure seen.
     */
    private static Exception m_firstException = null;
    
    public static synchronized Exception getFirstException()
    {
        return m_firstException;
    }
    
    /**
     * The CRLF prefix puts the multi-line trace on its own lines below the status list.
     */
    private static void log(CAFException cafEx) throws CAFException
    {
        CAFLog.error("CAF engine error occurred", "statutes", cafEx.getIntStatusList(),
                "exception trace information", "\r\n" + cafEx.getTraceInformation()); 
    }
        
    /**
     * Static and synchronized, so the null check and the store of m_firstException cannot
     * interleave between threads; only the first caller's wrapped exception is stored.
     */
    private static synchronized CAFFirewallException _handleException(Exception e, int cafFirewallExceptionStatus)
        throws CAFException
    {
        CAFFirewallException cafEx = null;
        cafEx = new CAFFirewallException(e, cafFirewallExceptionStatus);
        log(cafEx);
        if (m_firstException == null)
            m_firstException = cafEx;
        return cafEx;
    }
    
    public static void handleException(Exception e, int cafFirewallExceptionStatus) throws CAFExtRuntimeException
    {
        CAFExtRuntimeException rtException = null;
        try
        {
            // Validation failures become a validation-type runtime exception without being logged
            // or recorded as the first exception.
            if (e instanceof CAFValidationException)
            {
                // no logging, tracing
                rtException = new CAFExtRuntimeException(CAFExtRuntimeException.m_TYPE_VALIDATION_FAIL);
            }
            else
            {
                CAFFirewallException cafEx = _handleException(e, cafFirewallExceptionStatus);
                rtException = new CAFExtRuntimeException(cafEx, CAFExtRuntimeException.m_TYPE_ERROR);
            }
        }
        catch (Exception e2)
        {
            // Reached only if wrapping or logging failed; the fixed status HANDLE_EXCEPTION_FAILED
            // replaces the caller's status.
            CAFException cafEx = new CAFFirewallException(e2, CAFFirewallException.HANDLE_EXCEPTION_FAILED);
            throw new CAFExtRuntimeException(cafEx, CAFExtRuntimeException.m_TYPE_ERROR);
        }
        
        // Every path ends in a throw, so this method never returns normally.
        throw rtException;
    }
    
    public static void handleConfigException(Exception e, int cafFirewallExceptionStatus)
                throws CAFExtConfigurationException 
    {        
        CAFExtConfigurationException configException = null;
        try
        {
            CAFFirewallException cafEx = _handleException(e, cafFirewallExceptionStatus);
            
            configException = new CAFExtConfigurationException(cafEx);
        }
        catch (Exception e2)
        {
            CAFException cafEx = new CAFFirewallException(e2, CAFFirewallException.HANDLE_CONFIGURATION_EX_FAILED);
            throw new CAFExtConfigurationException(cafEx);
        }
        throw configException;
    }
    
    /**
     * Declared to return an IOException but always throws it; the message carries the wrapped
     * exception's status list.
     */
    public static IOException handleIOException(Exception e, int cafFirewallExceptionStatus) throws IOException
    {   
        IOException ioException = null;
        try
        {
            CAFFirewallException cafEx = _handleException(e, cafFirewallExceptionStatus);           
            ioException = new IOException(cafEx.getIntStatusList());
        }
        catch (Exception e2)
        {
            CAFException cafEx = new CAFFirewallException(e2, CAFFirewallException.HANDLE_IO_EXCEPTION_FAILED);
            throw new IOException(cafEx.getIntStatusList());
        }
        throw ioException;
    }
    
    /**
     * Wraps the given exception into a CAFLibraryException and throws it.
     * @param cafEx The exception to wrap.
     * @param privateExceptionStatus The status of the private exception.
     * @param log = If true, the exception will be logged. If false, it will be logged only if tracing flag is turned on.
     * @throws CAFLibraryException
     */
    public static void handleLibraryException(CAFException cafEx, int privateExceptionStatus, boolean log)
                                                    throws CAFLibraryException
    {   
        CAFLibraryException libraryException = null;
        try
        {
            CAFLibraryPrivateException resEx = new CAFLibraryPrivateException(cafEx, privateExceptionStatus);
            // With log false, the exception is still logged when tracing is on, and is always
            // wrapped and thrown either way.
            if (log || CAFLog.isTracingEnabled)
            {   // log the CAFLibraryPrivateException
                log(resEx);
            }
            libraryException = new CAFLibraryException(resEx);
        }
        catch (Exception e2)
        {
                // A failure while wrapping or logging is reported under
                // HANDLE_LIBRARY_EXCEPTION_FAILED instead of the private status.
                throw new CAFLibraryException(new CAFFirewallException(e2,
                                CAFFirewallException.HANDLE_LIBRARY_EXCEPTION_FAILED));
        }
        throw libraryException;
    }
}
