/*
 * Holds constants shared across CAF: signature and Web64 prefixes, capability names, component
 * codes, cookie and header names, and a salt byte array for signatures. The only logic is
 * checkComponentName, which tests a name against the fixed set of component codes.
 */
package com.norbevia.caf.common;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class CAFGlobals
{
  /**
   * CAFHmacCache.computeEntry starts an entry with SIGN_SALTED_PREFIX when a salt was given and
   * with SIGN_PREFIX otherwise.
   */
  public static final String SIGN_PREFIX          = "CAFS";
  public static final String SIGN_SALTED_PREFIX   = "CAFA";
  public static final String WEB64_PREFIX         = "CAFW";
  public static final int MAX_XSS_LENGTH          = 256;
  public static final String XSS_START            = "XSSSTART";
  public static final String XSS_END              = "XSSEND";
  public static final String S7MARKER             = "AFDATA";
  public static final String TRUE                 = "true";
  public static final String FALSE                = "false";
  public static final String AGS_CAPABILITY       = "canUseEventStudio";
  public static final String ANS_CAPABILITY       = "canUseAnalysisStudio";
  public static final String QS_CAPABILITY        = "canUseQueryStudio";
  public static final String RS_CAPABILITY        = "canUseReportStudio";
  public static final String PC_CAPABILITY        = "canUsePlanningContributor";
  public static final String PA_CAPABILITY        = "canUsePlanningAdministration";
  public static final String PP_CAPABILITY        = "canUsePowerPlay";
  public static final String DETAILED_ERRORS_CAPABILITY = "canReceiveDetailedErrors";

  public static final String COMPONENT_ANS        = "ans";
  public static final String COMPONENT_ES         = "es";
  public static final String COMPONENT_PC         = "pc";
  public static final String COMPONENT_PS         = "ps";
  public static final String COMPONENT_QS         = "qs";
  public static final String COMPONENT_RS         = "rs";
  public static final String COMPONENT_RV         = "rv";
  public static final String COMPONENT_PP         = "pp";
  public static final String COMPONENT_AA         = "aa";
  public static final String COMPONENT_CMM        = "cmm";
  public static final String COMPONENT_ICD        = "icd";
  public static final String COMPONENT_VIZ        = "viz";

  public static final String COOKIE_CAF           = "caf";
  public static final String COOKIE_CC_SESSION    = "cc_session";
  public static final String COOKIE_PASSPORT      = "cam_passport";

  public static final int EXTENDED_SIGNATURE_HOURS    = 72;

  public static final String REMOTE_USER_HEADER       = "REMOTE_USER";
  public static final String HEADER_PREFIX            = "HTTP_";
  public static final String NIL_ATTRIBUTE            = "nil";


  // Salt for CAF signatures
  public static byte[] CAF_SIGNATURE_SALT = null;

  static {
    try {
      // The salt is filled with UTF-8 bytes when the class loads. The field is public and not
      // final, so any code can replace it. It would stay null only if UTF-8 were unsupported, and
      // every Java platform must support UTF-8.
      CAF_SIGNATURE_SALT = "pepper".getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      // ignore
    }
  }
  
  /**
   * Used as a set: the values are empty strings, and only whether get returns non-null matters.
   */
  private static HashMap<String, String> m_componentNames = new HashMap<String, String>();

  static
  {
    m_componentNames.put(COMPONENT_ANS, "");
    m_componentNames.put(COMPONENT_ES,  "");
    m_componentNames.put(COMPONENT_PC,  "");
    m_componentNames.put(COMPONENT_PS,  "");
    m_componentNames.put(COMPONENT_QS,  "");
    m_componentNames.put(COMPONENT_RS,  "");
    m_componentNames.put(COMPONENT_RV,  "");
    m_componentNames.put(COMPONENT_PP,  "");
    m_componentNames.put(COMPONENT_AA,  "");
    m_componentNames.put(COMPONENT_CMM,  "");
    m_componentNames.put(COMPONENT_ICD,  "");
    m_componentNames.put(COMPONENT_VIZ,  "");
  }

  /**
   * The match is exact and case-sensitive: "rs" returns true, while "RS" and null return false.
   */
  public static boolean checkComponentName(String name)
  {
    boolean res = false;

    if( name != null )
    {
      res = (m_componentNames.get(name) != null);
    }

    return res;
  }
}
