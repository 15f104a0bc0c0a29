/*
 * Defines the status codes for cache failures and registers a description for each when the class
 * loads. CAFException maps this class name to base 2000, so each code is reported as 2000 plus the
 * code. For example, ADD_CAP_CACHE_ENTRY_FAILED is reported as 2001 with the text "failed to add
 * entry to capability cache".
 */
package com.norbevia.caf.cache;

import com.norbevia.caf.common.CAFException;

public class CAFCacheException extends CAFException
{
  private static final long serialVersionUID = 0x2A;

  /**
   * Codes are class-relative and must stay within 0 to 199. A larger value gets the description
   * "invalid status" and no base is added.
   */
  public static final int ACL_CHECK_CAPABILITIES_CACHE_FAIL   =  0;
  public static final int ADD_CAP_CACHE_ENTRY_FAILED          =  1;
  public static final int HMAC_FAILED                         =  2;
  public static final int INVALID_HMAC_LENGTH                 =  3;
  public static final int HMAC_ADDENTRY_FAILED                =  4;
  public static final int EXECUTE_FAILED                      =  8;
  public static final int ACL_CHECK_PERMISSIONS_CACHE_FAIL    =  9;
  public static final int ADD_PERM_CACHE_ENTRY_FAILED         = 10;
  public static final int PASSPORT_REQ_FOR_CAPABILITY_CHECK   = 12;
  public static final int COMMAND_EXECUTE_FAILED              = 14;
  public static final int RESPONSE_RECEIVED_FAILED            = 16;
  public static final int NO_SEARCH_PATH                      = 17;
  public static final int GET_WRAPPED_HMAC_FAILED             = 20;

  static
  {
    // The string must equal getClass().getName() exactly, since setStatus looks descriptions up by
    // the runtime class name. CAFException's maps are already built, because its own static
    // initializer runs first.
    String className = "com.norbevia.caf.cache.CAFCacheException";
    addStatusDescription(className, ACL_CHECK_CAPABILITIES_CACHE_FAIL, "check capabilities failed");
    addStatusDescription(className, ADD_CAP_CACHE_ENTRY_FAILED, "failed to add entry to capability cache");
    addStatusDescription(className, HMAC_FAILED, "HMAC failed");
    addStatusDescription(className, INVALID_HMAC_LENGTH, "invalid HMAC length");
    addStatusDescription(className, HMAC_ADDENTRY_FAILED, "failed to add entry to hmac cache");
    addStatusDescription(className, EXECUTE_FAILED, "exectue failed");
    addStatusDescription(className, ACL_CHECK_PERMISSIONS_CACHE_FAIL, "check permissions failed");
    addStatusDescription(className, ADD_PERM_CACHE_ENTRY_FAILED, "failed to add entry to permission cache");
    addStatusDescription(className, PASSPORT_REQ_FOR_CAPABILITY_CHECK, "passport requirement capability check");
    addStatusDescription(className, COMMAND_EXECUTE_FAILED, "command execute failed");
    addStatusDescription(className, RESPONSE_RECEIVED_FAILED, "response received failed");
    addStatusDescription(className, NO_SEARCH_PATH, "response received failed");
    addStatusDescription(className, GET_WRAPPED_HMAC_FAILED, "get wrapped HMAC failed");
  }

  public CAFCacheException(int status)
  {
    super(status);
  }

  public CAFCacheException(Exception cause)
  {
    super(cause);
  }

  /**
   * The capability and HMAC caches use this form, which keeps the underlying exception reachable
   * through getRootCause.
   */
  public CAFCacheException(Exception cause, int status)
  {
    super(cause, status);
  }
}
