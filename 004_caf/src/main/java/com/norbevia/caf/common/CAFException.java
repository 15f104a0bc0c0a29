/*
 * Base of the CAF exception family. Each instance keeps a class-relative status, an absolute
 * status and a description, plus an optional cause and detail. Subclasses register descriptions
 * through addStatusDescription in static initializers. setStatus, run from every constructor, adds
 * the class's base from m_baseStatuses and looks up the text. Causes form a chain that
 * getRootCause, getTraceInformation and getIntStatusList walk, each treating CAFException links
 * differently from an outside exception.
 */
package com.norbevia.caf.common;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

public abstract class CAFException extends Exception 
{
  /**
   * Highest class-relative status. The registered bases are at least 200 apart, so 0 to 199 never
   * runs into the next class's base.
   */
  public static final int MAX_STATUS = 199;

  public static final int INVALID_STATUS                     = 0;
  public static final int NO_BASE_STATUS_FOR_CLASS_NAME      = 1;
  public static final int EXTERNAL_EXCEPTION                 = 2;
  public static final int NO_CLASS_STATUS_DESCRIPTION        = 3;
  public static final int NO_DESCRIPTION_FOR_STATUS          = 4;

  private static final int MAX_DEPTH = 128;

  /**
   * Keyed by the fully qualified name that getClass().getName() returns. A subclass missing here
   * still constructs, but gets the description "no base status for class name".
   */
  private static HashMap m_baseStatuses = new HashMap();
  /**
   * Maps a class name to an inner map from class-relative status to description text.
   */
  private static HashMap m_statusDescriptions = new HashMap();

  private int m_status                       = -1;
  private int m_classRelativeStatus          = -1;
  private String m_statusDescription         = null;
  private Exception m_cause                  = null;
  private String m_detail                    = null;

  private static final String m_INVALID_STATUS                    = "invalid status";
  private static final String m_NO_BASE_STATUS_FOR_CLASS_NAME     = "no base status for class name";
  private static final String m_NO_CLASS_STATUS_DESCRIPTION       = "no class status description";
  private static final String m_NO_DESCRIPTION_FOR_STATUS         = "no description defined for status";

  static
  {
    // base status number for all classes
    m_baseStatuses.put("com.norbevia.caf.common.CAFException",             new Integer(  0));
    m_baseStatuses.put("com.norbevia.caf.Application",                     new Integer(200));
    m_baseStatuses.put("com.norbevia.caf.CAFFirewallException",            new Integer(400));
    m_baseStatuses.put("com.norbevia.caf.CAFValidatorException",           new Integer(600));
    m_baseStatuses.put("com.norbevia.caf.CAFProtectorException",           new Integer(800));
    m_baseStatuses.put("com.norbevia.caf.common.CAFCommonException",       new Integer(1000));
    m_baseStatuses.put("com.norbevia.caf.config.CAFConfigException",       new Integer(1200));
    m_baseStatuses.put("com.norbevia.caf.rule.CAFRuleException",           new Integer(1400));
    m_baseStatuses.put("com.norbevia.caf.logging.CAFLoggingException",     new Integer(1800));
    m_baseStatuses.put("com.norbevia.caf.cache.CAFCacheException",         new Integer(2000));
    m_baseStatuses.put("com.norbevia.caf.CAFLibraryPrivateException",       new Integer(2200));
    m_baseStatuses.put("com.norbevia.caf.CAFXMLHandlerException",          new Integer(2400));
    m_baseStatuses.put("com.norbevia.caf.CAFCookieException",              new Integer(2600));
    m_baseStatuses.put("com.norbevia.caf.CAFHandlerException",             new Integer(2800));
  }

  /**
   * Creates the inner map on a class's first registration. Registering the same status again
   * replaces its text.
   */
  protected static void addStatusDescription(String className, int status, String description)
  {
    HashMap classStatusDes = (HashMap)m_statusDescriptions.get(className);

    if( classStatusDes == null )
    {
      classStatusDes = new HashMap();
      m_statusDescriptions.put(className, classStatusDes);
    }

    classStatusDes.put(new Integer(status), description);
  }

  /**
   * A cause-only exception gets status EXTERNAL_EXCEPTION, which is looked up in the subclass's
   * own table like any other code.
   */
  public CAFException(Exception cause)
  {
    this(cause, EXTERNAL_EXCEPTION);
  }

  public CAFException(Exception cause, int status)
  {
    this(status);

    m_cause = cause;
  }

  public CAFException(int status)
  {
    setStatus(status);
  }

  /**
   * Follows the cause chain through CAFException links, at most MAX_DEPTH of them, and returns the
   * first non-CAF cause. It returns null when there is no cause, when the chain ends in a
   * CAFException without a cause, or when the depth limit is hit. For example, a CAFCacheException
   * wrapping another that wraps an IOException returns the IOException.
   */
  public Exception getRootCause() 
  {
    Exception e = null;

    if( m_cause != null )
    {
      e = m_cause;

      int depth = 0;

      while( (e != null) && (e instanceof CAFException) && (depth < MAX_DEPTH) )
      {
        e = ((CAFException)e).m_cause;
        depth++;
      }

      if( (e != null) && (e instanceof CAFException) )
      {
        e = null;
      }
    }

    return e;
  }

  public void setDetail(String detail)
  {
    m_detail = detail;
  }

  public int getClassRelativeStatus() 
  {
    return m_classRelativeStatus;
  }

  /**
   * Recurses to the innermost link first, so lines print from the deepest CAFException outward. It
   * returns the first non-CAF cause, or the innermost CAFException itself when there is none, and
   * the caller prints that exception's stack trace.
   */
  private Exception _printTraceInformation(PrintStream ps, CAFException e)
  {
    Exception rootException = e;

    if( e.m_cause != null )
    {
      rootException = e.m_cause;

      if( e.m_cause instanceof CAFException )
      {
        rootException = _printTraceInformation(ps, (CAFException)e.m_cause);
      }
    }

    String className = e.getClass().getName();
    String strStatus = new Integer(e.m_status).toString();
    // Pads the status on the left to four characters: 12 prints as "  12" and 2001 as "2001".
    ps.println("\tStatus " +
               ((strStatus.length() < 4) ? new String("    ").substring(0, 4-strStatus.length()) : "") + 
               strStatus + " - " + 
               e.m_statusDescription + 
               " (" + className +")");

    if( e.m_detail != null )
    {
      ps.println("        Detail: " + e.m_detail);
    }

    return rootException;
  }

  public String getTraceInformation()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    PrintStream ps = new PrintStream(baos);

    ps.println("CAF status stack:");
    Exception rootException = _printTraceInformation(ps, this);

    ps.println("Java call stack of root cause:");
    rootException.printStackTrace(ps);

    String str = null;
    
    try
    {
      str = baos.toString("UTF-8");
    }
    catch(Exception e)
    {
      str = "exception - invalid UTF-8 format: " + e.getMessage();
    }

    return str;
  }

  private void setStatus(int status) 
  {
    m_classRelativeStatus = status;
    m_status = status;

    // An out-of-range value keeps the raw number as m_status. Otherwise, status 1 on a
    // CAFCacheException becomes 2000 + 1 = 2001, with that class's text for 1.
    if( (m_status < 0) || 
        (m_status > MAX_STATUS) )
    {
      m_statusDescription = m_INVALID_STATUS;
    }
    else
    {
      String className = getClass().getName();
      Integer baseStatus = (Integer)m_baseStatuses.get(className);

      if( baseStatus == null )
      {
        m_statusDescription = m_NO_BASE_STATUS_FOR_CLASS_NAME;
      }
      else
      {
        m_status = baseStatus.intValue() + status;
        m_statusDescription = getStatusDescription(className, status);
      }
    }
  }
  
  /**
   * Lists absolute statuses innermost first. An outer 2000 wrapping a CAFCacheException with
   * status 2001 that wraps an IOException yields "2001, 2000"; the IOException adds nothing.
   */
  private void _printIntStatusList(StringBuffer buf, CAFException e)
  {
    boolean last = false;

    if( (e.m_cause != null) & (e.m_cause instanceof CAFException) )
    {
      _printIntStatusList(buf, (CAFException)e.m_cause); 
    }
    else
    {
      last = true;
    }

    if( !last )
    {
      buf.append(", ");
    }

    buf.append(e.m_status);
  }

  public String getIntStatusList()
  {
    StringBuffer buf = new StringBuffer(1024);

    _printIntStatusList(buf, this);

    return buf.toString();
  }

  /**
   * When the class has no description table, the text names the class. A known class without this
   * status gets the generic "no description defined for status".
   */
  private String getStatusDescription(String className, int status)
  {
    String description = null;
    HashMap classStatusDescription = (HashMap)m_statusDescriptions.get(className);

    if( classStatusDescription == null )
    {
      description = m_NO_CLASS_STATUS_DESCRIPTION + "- class name: " + className;
    }
    else
    {
      description = (String)classStatusDescription.get(new Integer(status));

      if( description == null )
      {
        description = m_NO_DESCRIPTION_FOR_STATUS;
      }
    }

    return description;
  }
}
