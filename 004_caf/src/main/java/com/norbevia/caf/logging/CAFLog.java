/*
 * Static logging facade that sends error, warning and status messages to one audit logger and
 * trace messages to named trace loggers. initialize must run first: it fills the
 * sensitive-description set, reads the build number, creates six trace loggers and the audit
 * logger, and sets m_enabled; until then every public logging method does nothing. Each message is
 * screened by checkForSensitiveData. formatLog then builds up to two lines, and logToIPFAudit or
 * logToIPFTrace emits one indication per non-empty line.
 */
package com.norbevia.caf.logging;

import com.norbevia.caf.CAFMessageStrings;
import com.norbevia.caf.CAFPatternCache;
import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.config.CAFConfig;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLogger;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CAFLog {
	/**
	 * Used as the component and object name in indications and in the audit logger name
	 * "Audit.caf".
	 */
	public static final String CAF="caf";

	/**
	 * Keys into m_traceLoggers; trace callers pass one as loggerName, and null selects GENERAL.
	 */
	public static final String GENERAL="general";
	public static final String LIBRARY="library";
	public static final String REQUEST="request";
	public static final String RULE="rule";
	public static final String PROTECTOR="protector";
	public static final String VALIDATOR="validator";
	
	/**
	 * Argument descriptions whose values error masks while tracing is off; matched by exact string
	 * equality.
	 */
	public static final String SENSITIVE_CAF_COOKIE = "CAF cookie";
	public static final String SENSITIVE_CAF_COOKIE_BUFFER = "CAF cookie buffer";
	public static final String SENSITIVE_PASSPORT = "passport";
	public static final String SENSITIVE_PASSPORT_LIST = "passport list";
	
	/**
	 * TOP is the level for errors, status messages and the tracing probe in initialize.
	 */
	public static final int TOP = 50000; 
	public static final int INFO = 30000; 
	public static final int DEBUG = 10000;
	
	/**
	 * Level used by warn, between TOP and INFO.
	 */
	private static final int WARNING_LEVEL = 40000;
	
	public static final int m_METHOD_FILE=0;
	public static final int m_METHOD_IPF=1;
	
	/**
	 * Set only in initialize, to true when any trace logger is enabled at TOP; error and trace
	 * both read it.
	 */
	public static boolean isTracingEnabled = false;
	private static boolean m_enabled = false;

	private static LogTypedLogger m_auditLogger = null;
	
	private static Map m_traceLoggers = new HashMap();
	
    private static Set m_sensitiveArgDescs = new HashSet();
    
    /**
     * Build number stamped on access and trace indications; stays 0 until initialize runs.
     */
    private static int m_buildVersion = 0;
	
	/**
	 * Any exception is wrapped as INITIALIZE_FAILED; a failure before the end leaves m_enabled
	 * unset on a first call.
	 */
	public static void initialize() throws CAFException{
		try {
	        m_sensitiveArgDescs.add(CAFLog.SENSITIVE_CAF_COOKIE);
	        m_sensitiveArgDescs.add(CAFLog.SENSITIVE_CAF_COOKIE_BUFFER);
	        m_sensitiveArgDescs.add(CAFLog.SENSITIVE_PASSPORT);
	        m_sensitiveArgDescs.add(CAFLog.SENSITIVE_PASSPORT_LIST);		    

    		m_buildVersion = BuildInfo.getVersion();
			
			//initialize loggers
			m_traceLoggers.put(CAFLog.GENERAL, LogTypedLogger.getInstance("Trace.caf.general", LogTraceIndication.class));
			m_traceLoggers.put(CAFLog.LIBRARY, LogTypedLogger.getInstance("Trace.caf.library", LogTraceIndication.class));
			m_traceLoggers.put(CAFLog.REQUEST, LogTypedLogger.getInstance("Trace.caf.request", LogTraceIndication.class));
			m_traceLoggers.put(CAFLog.RULE, LogTypedLogger.getInstance("Trace.caf.rule", LogTraceIndication.class));
			m_traceLoggers.put(CAFLog.PROTECTOR, LogTypedLogger.getInstance("Trace.caf.protector", LogTraceIndication.class));
			m_traceLoggers.put(CAFLog.VALIDATOR, LogTypedLogger.getInstance("Trace.caf.validator", LogTraceIndication.class));

			m_auditLogger = LogTypedLogger.getInstance("Audit."+CAF, LogAuditIndication.class);
			
			//check if tracing is enabled
			Collection col  = m_traceLoggers.values();
			LogTypedLogger logger = null;
			Iterator i = col.iterator();
			// The loop stops at the first logger enabled at TOP, so HashMap iteration order does
			// not change the result.
			while (i.hasNext() && isTracingEnabled == false)
			{
				logger = (LogTypedLogger)i.next();
			
				isTracingEnabled = logger.isEnabled(CAFLog.TOP);
			}

			m_enabled = true;
					
		} catch (Exception e) {
			throw new CAFLoggingException(e, CAFLoggingException.INITIALIZE_FAILED);
		}
	}

	/**
	 * For example, msg "Bad header", argDesc "name" and arg null give line1 "Bad header: name =>
	 * null" with line2 empty. With neither description, line1 is just the header. With only
	 * argDesc2, line1 stays empty and only line2 is filled.
	 */
	private static void formatLog(String logType, String msg, String argDesc, String arg, String argDesc2, String arg2, StringBuffer line1, StringBuffer line2)
	{
		StringBuffer header = new StringBuffer(1024);
		
		if (logType != null)
		{
			header.append(logType);
			header.append(" - ");
		}
		
		header.append(msg);
		
		if (argDesc != null || argDesc2 != null)
		{		
			if (argDesc != null)
			{
				// A null argument prints as the literal text "null".
				Object[] args = {header, argDesc, arg != null ? arg : "null"};
				MessageFormat mf = new MessageFormat("{0}: {1} => {2}");
				
				line1.append(mf.format(args));				
			}
			
			if (argDesc2 != null)
			{	
				Object[] args2 = {header, argDesc2, arg2 != null ? arg2 : "null"};
				MessageFormat mf2 = new MessageFormat("{0}: {1} => {2}");
				
				line2.append(mf2.format(args2));				
			}			
		}
		else
			line1.append(header);
	}
	
	/**
	 * Levels 20000 and DEBUG get a plain audit indication with version 0; every other level gets
	 * an access indication carrying the build number and status. Both lines reuse one indication,
	 * changing only its log data between the two log calls. Any failure is wrapped as
	 * LOG_TO_IPF_AUDIT_FAILED.
	 */
	private static void logToIPFAudit(int indicationLevel, String status, String msg, String argDesc, String arg, String argDesc2, String arg2) throws CAFException
	{
		try
		{
			if (m_auditLogger.isEnabled(indicationLevel))
			{
				StringBuffer line1 = new StringBuffer(1024);
				StringBuffer line2 = new StringBuffer(1024);
		
				formatLog(null, msg, argDesc, arg, argDesc2, arg2, line1, line2);
				
				LogAuditIndication indication = null;
				if (indicationLevel == 20000 || indicationLevel == CAFLog.DEBUG)
					indication = new LogAuditIndication(CAF, 0);
				else
				{
					LogAuditAccessIndication accessIndication = new LogAuditAccessIndication(CAF, m_buildVersion);
					accessIndication.setStatus(status);
					indication = accessIndication;
				}
				indication.setLevel(indicationLevel);
				indication.setOperation("Request");
				
				// Empty lines are skipped, which covers the case where only the second description
				// was given.
				if (line1.length() > 0)
				{
					indication.setLogData(line1.toString());
					m_auditLogger.log(indication);
				}
				
				if (line2.length() > 0)
				{
					indication.setLogData(line2.toString());
					m_auditLogger.log(indication);
				}					
			}
		}
		catch (Exception e)
		{
			throw new CAFLoggingException(e, CAFLoggingException.LOG_TO_IPF_AUDIT_FAILED);
		}
	}
	
	private static void logToIPFTrace(int indicationLevel, String loggerName, String msg, String argDesc, String arg, String argDesc2, String arg2) throws CAFException
	{
		try
		{
			LogTypedLogger traceLogger = (LogTypedLogger)m_traceLoggers.get(loggerName);
			// This is thrown inside the try, so the catch below rewraps it and callers see
			// LOG_TO_IPF_TRACE_FAILED.
			if (traceLogger == null)
				throw new CAFLoggingException(CAFLoggingException.INVALID_LOGGER_NAME);
				
			if (traceLogger.isEnabled(indicationLevel))
			{
				StringBuffer line1 = new StringBuffer(1024);
				StringBuffer line2 = new StringBuffer(1024);
				
				formatLog(null, msg, argDesc, arg, argDesc2, arg2, line1, line2);
				
				LogTraceIndication indication = new LogTraceIndication(CAF, m_buildVersion);
				indication.setLevel(indicationLevel);
				indication.setObject(CAF);
				// Both lines reuse this one indication, replacing only the message between log
				// calls.
				indication.setAction((byte) 11);
				
				if (line1.length() > 0)
				{
					indication.setMessage(line1.toString());
					traceLogger.log(indication);		
				}
				
				if (line2.length() > 0)
				{
					indication.setMessage(line2.toString());
					traceLogger.log(indication);
				}
			}
		}
		catch (Exception e)
		{
			throw new CAFLoggingException(e, CAFLoggingException.LOG_TO_IPF_TRACE_FAILED);
		}
	}

	/**
	 * The first configured pattern that matches replaces the whole string with a notice naming
	 * that pattern. Later patterns are not tried, and null passes through unchanged.
	 */
	private static String checkForSensitiveData(String str) throws CAFException {
        String res = str;
        String matchPattern = null;
        if (str != null) {
            Iterator it = CAFConfig.m_logFilterPatterns.iterator();
            while (it.hasNext()) {
                String pattern = (String)it.next();
                if (CAFPatternCache.match(str, pattern)) {
                    matchPattern = pattern;
                    break;
                }
            }
        }
        if (matchPattern != null) {
            res = "[Suppressed because of match with pattern: " + matchPattern + " ]";
        }
        return res;
    }
	
	public static void error(String msg) throws CAFException {
		error(msg, null, null, null, null);
	}
	
	public static void error(String msg, String argDesc, String arg) throws CAFException {
		error(msg, argDesc, arg, null, null);
	}

	/**
	 * A null argument stays null, so formatLog still prints "null" for it.
	 */
	private static String suppressArg(String arg) {
        if (arg != null) {
            arg = "[Sensitive data suppressed. Enable tracing to obtain original.]";
        }
        
        return arg;
	}
	
	/**
	 * Pattern screening runs first, then masking by description applies only while tracing is off.
	 * Every error goes to audit at TOP with status "Failure".
	 */
	public static void error(String msg, String argDesc, String arg, String argDesc2, String arg2) throws CAFException {
		if (m_enabled)
		{
	        msg = checkForSensitiveData(msg);
	        arg = checkForSensitiveData(arg);
	        arg2 = checkForSensitiveData(arg2);
	        
	        if (!isTracingEnabled) {
		        
		        if (m_sensitiveArgDescs.contains(argDesc)) {
		            arg = suppressArg(arg);
		        }
		        
		        if (m_sensitiveArgDescs.contains(argDesc2)) {
		                arg2 = suppressArg(arg2);
		        }
		        
		    }
	        
	        logToIPFAudit(CAFLog.TOP, "Failure", msg, argDesc, arg, argDesc2, arg2);
		}
	}
	/**
	 * Writes two audit entries localized with the server locale. Disabled validation is logged
	 * with status "Warning", and both XSS outcomes with "Info".
	 */
	public static  void logCAFStatus() throws CAFException {
		if (m_enabled)
		{
			// Status messages are localized with the server locale
		    Locale serverLoc = getServerLocale();
		    String msg;
			if (CAFConfig.m_validationEnabled) {
				msg = CAFMessageStrings.get().getString("CAF_ENABLED", serverLoc);
				logToIPFAudit(CAFLog.TOP,"Info",msg, null, null, null, null);
			}
			else {
				msg = CAFMessageStrings.get().getString("CAF_DISABLED", serverLoc);
				logToIPFAudit(CAFLog.TOP,"Warning",msg, null, null, null, null);
			}
			
			if (CAFConfig.m_tpXSSCheckingUsed) {
				msg = CAFMessageStrings.get().getString("CAF_XSS_ENABLED", serverLoc);
				logToIPFAudit(CAFLog.TOP,"Info",msg, null, null, null, null);
			}
			else {
				msg = CAFMessageStrings.get().getString("CAF_XSS_DISABLED", serverLoc);
				logToIPFAudit(CAFLog.TOP,"Info",msg, null, null, null, null);
			}
		}
	}
	

	public static void warn(String msg) throws CAFException {
		warn(msg, null, null, null, null);
	}
	
	public static void warn(String msg, String argDesc, String arg) throws CAFException {
		warn(msg, argDesc, arg, null, null);
	}
	
	public static void warn(String msg, String argDesc, String arg, String argDesc2, String arg2) throws CAFException {
		// Checking the audit level first skips the pattern scan when warnings are off; unlike
		// error, no description masking is applied.
		if (m_enabled && m_auditLogger.isEnabled(WARNING_LEVEL)) {
	        msg = checkForSensitiveData(msg);
	        arg = checkForSensitiveData(arg);
	        arg2 = checkForSensitiveData(arg2);
	        
	        logToIPFAudit(WARNING_LEVEL, "Warning", msg, argDesc, arg, argDesc2, arg2);
		}
    }
	
	public static void trace(String msg, int level) throws CAFException {
		trace(msg, null, null, null, null, level, null);
	}	
	
	public static void trace(String msg, int level, String className) throws CAFException {
		trace(msg, null, null, null, null, level, className);
	}
	
	public static void trace(String msg, String argDesc, String arg, int level) throws CAFException {
		trace(msg, argDesc, arg, null, null, level, null);
	}
	
	public static void trace(String msg, String argDesc, String arg, int level, String className) throws CAFException {
		trace(msg, argDesc, arg, null, null, level, className);
	}
	
	public static void trace(String msg, String argDesc, String arg, String argDesc2, String arg2, int level) throws CAFException
	{
		trace(msg, argDesc, arg, argDesc2, arg2, level, null);
	}
	
	/**
	 * Runs only if tracing was found enabled during initialize; like warn, it applies pattern
	 * screening but no description masking.
	 */
	public static void trace(String msg, String argDesc, String arg, String argDesc2, String arg2, int indicationLevel, String loggerName) throws CAFException
	{
		if (m_enabled && isTracingEnabled)
		{
			msg = checkForSensitiveData(msg);
			arg = checkForSensitiveData(arg);
			arg2 = checkForSensitiveData(arg2);
			
			if (loggerName == null)
				loggerName = GENERAL;
				
			logToIPFTrace(indicationLevel, loggerName, msg, argDesc, arg, argDesc2, arg2);
		
		}
	}
	
	/**
	 * Reads "serverLocale" from a newly created configuration on every call and splits it at the
	 * first dash. For example, "fr-CA" gives language "fr" and country "CA", "de" gives
	 * Locale("de", ""), and "zh-Hant-TW" gives country "Hant-TW". A missing or empty value, or a
	 * CCLConfigurationException, yields the JVM default locale.
	 */
	public static Locale getServerLocale ()
	{
		ICCLConfiguration cclConfig = CCLConfigurationFactory.createConfiguration();
		Locale serverLocale;
		try
		{
			cclConfig.init();
			String serverLocaleStr = cclConfig.getValue("serverLocale", false);
			if (serverLocaleStr == null || serverLocaleStr.isEmpty())
			{
			    // Does not have any server locale defined so, use default locale.
			    return Locale.getDefault();
			}
			
			int indexOfDash = serverLocaleStr.indexOf('-');
			if (indexOfDash ==-1)
			{
			    serverLocale = new Locale(serverLocaleStr, "");
			}
			else
			{
			    serverLocale = new Locale(
							  serverLocaleStr.substring(0,indexOfDash),
							  serverLocaleStr.substring(indexOfDash+1));	
			}
		}
		catch(CCLConfigurationException ex)
		{
			serverLocale = Locale.getDefault();
		}    		
		return serverLocale;
	}
}
