package com.norbevia.caf;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.SecureStateSession;
import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.common.CAFUtil;
import com.norbevia.caf.common.CAFValidationData;
import com.norbevia.caf.common.CAFValidationException;
import com.norbevia.caf.config.CAFConfig;
import com.norbevia.caf.logging.CAFLog;
import com.norbevia.caf.rule.CAFRules;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.CAFHandler;
import com.norbevia.pogo.pdk.CAFRuntimeException;
import com.norbevia.pogo.pdk.common.CookieVars;
import com.norbevia.pogo.pdk.common.HdrSession;
import com.norbevia.pogo.util.NameValuePair;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.Cookie;

/**
 * This class represents an instance of a CAF handler object. The CAF handler is
 * used to coordinate validation and other functionality originating from a
 * single interception point.
 */
public class CAFHandlerImpl implements CAFHandler {

  // Pattern names for configuration lookup
  private static final String PATTERN_BYPASS_ACTIONS    = "bypassactions";
  private static final String PATTERN_BYPASS_PATH_INFOS = "bypasspathinfos";

  // Query string parameter that is excluded from the third party XSS check
  private static final String GLOBAL_PARAMETERS = "generic.anyURI.runOptionEnum#globalParameters"; 

  
  /**
   * Servlet path suffix marking an external request
   */
  private final static String EXTERNAL_SUFFIX = "/ext";

  // Instance data
  // ---------------------------------------------------------------------------
  private CAFRequestObject    m_requestObject    = null;
  private String              m_pathInfo         = null;
  private String              m_action           = null;
  private boolean             m_getRequest       = false;
  private boolean             m_externalRequest  = false;
  private String              m_reportURLCopy    = null; // report URL found
                             // in the path info

  // Constructors method(s)
  // ---------------------------------------------------------------------------
  /**
   * CAFHandlerImpl constructor
   * 
   * @param isGet
   *          Is the request a get request?
   * @param servletPath
   *          The servlet path
   * @throws CAFException
   */
  public CAFHandlerImpl (final boolean isGet, final String servletPath)
      throws CAFException {

    try {

      m_getRequest = isGet;
      m_externalRequest = (servletPath != null)
          && servletPath.endsWith (EXTERNAL_SUFFIX);

      if (CAFLog.isTracingEnabled) {
        final String s = "CAFHandlerImpl constructor";
        CAFLog.trace (s, "servlet path", servletPath, "external request",
            String.valueOf (m_externalRequest), CAFLog.INFO, "request");
        CAFLog.trace (s, "GET request", String.valueOf (m_getRequest), CAFLog.INFO,
            "request");
      }
    }
    catch (Exception e) {
      throw new CAFHandlerException (e, CAFHandlerException.HANDLER_IMPL_CONSTRUCTOR_FAILED);
    }
  }
  /**
   * Handle the query string.
   * 
   * @param queryString
   *          query string
   * @return modified query string
   * @throws CAFRuntimeException
   *           Throws exception if error occurs while modifying query string
   */
  public String updateQueryString (final String queryString)
      throws CAFRuntimeException {

    String res = queryString;

    try {
      if (CAFLog.isTracingEnabled) {
        CAFLog.trace ("updateQueryString()", "query string", queryString,
            CAFLog.DEBUG, "request");
      }

      if ((queryString != null)
          && CAFConfig.m_tpXSSCheckingUsed) {
        // URL decode the query string, reject it if the decoded form
        // contains XSS characters, then decode the XSS characters.
        final StringBuffer modifiedQS = new StringBuffer (queryString
            .length ());
        String urlDecodedQS = queryString;
        urlDecodedQS = queryStringURLDecode (queryString, modifiedQS,
            urlDecodedQS);

        final StringBuffer invalidChar = new StringBuffer (1);

        queryStringContainsXSSChar (queryString, urlDecodedQS, invalidChar);

        res = queryStringParseAndDecodeXSSChars (queryString, res,
            modifiedQS);
      }
    }
    catch (Exception e) {
      CAFExceptionUtilities.handleException (e, CAFHandlerException.UPDATE_QUERY_STRING_FAILED);
    }
    return res;
  }
  /**
   * @param queryString
   * @param res
   * @param modifiedQS
   * @return
   * @throws CAFException
   */
  private String queryStringParseAndDecodeXSSChars (
      final String queryString, String res, final StringBuffer modifiedQS)
      throws CAFException {

    modifiedQS.setLength (0);
    if (CAFProtector.parseAndDecodeXSSChars (queryString, modifiedQS)) {
      res = modifiedQS.toString ();
      if (CAFLog.isTracingEnabled) {
        CAFLog.trace ("third party XSS", "modified query string",
            queryString, CAFLog.DEBUG, "request");
      }
    }
    return res;
  }
  /**
   * @param queryString
   * @param urlDecodedQS
   * @param invalidChar
   * @throws CAFException
   * @throws CAFValidationException
   */
  private void queryStringContainsXSSChar (final String queryString,
      final String urlDecodedQS, final StringBuffer invalidChar)
      throws CAFException, CAFValidationException {

    final String noGlobalParameter=dropGlobalParameters(urlDecodedQS);
    
    if (CAFProtector.containsXSSChar (noGlobalParameter, invalidChar)) {

      final String title = "third party XSS check failure";

      CAFLog.error (title, "invalid character", invalidChar.toString ());
      CAFLog.error (title, "query string", queryString,
          "URL decoded query string", urlDecodedQS);
      CAFLog.error (title, "query string", queryString,
          "URL decoded query string without global parameters", noGlobalParameter);
      throw new CAFValidationException ();
    }
    else if (CAFLog.isTracingEnabled) {
      CAFLog.trace ("third party XSS", "URL decoded query string",
          urlDecodedQS, CAFLog.DEBUG, "request");
      CAFLog.trace ("third party XSS", "URL decoded query string without global parameters",
          noGlobalParameter, CAFLog.DEBUG, "request");
    }
  }
  /**
   * @param queryString
   * @param modifiedQS
   * @param urlDecodedQS
   * @return
   */
  private String queryStringURLDecode (final String queryString,
      final StringBuffer modifiedQS, String urlDecodedQS) {

    if (CAFUtil.perfURLDecode (queryString.toCharArray (), modifiedQS)) {

      urlDecodedQS = modifiedQS.toString (); // grab the URL decoded version
      modifiedQS.setLength (0); // reset

      // decode a second time in case the query string was double
      // URL-encoded.
      if (CAFUtil.perfURLDecode (urlDecodedQS.toCharArray (), modifiedQS)) {

        urlDecodedQS = modifiedQS.toString ();
      }
    }
    return urlDecodedQS;
  }
  /**
   * Check for global distribution URLs
   * 
   * @param pathInfo
   *          PATH_INFO variable
   * @return report URL - or null if none found
   * @throws CAFException
   */

  private static String _checkForGDURLs (final String pathInfo)
      throws CAFException {

    try {

      String reportURL = null;

      // this is just easy string syntax processing
      if (pathInfo != null && pathInfo.startsWith ("/gd/")) {

        final int startPos = 4; // skip over /gd/

        final int endPos = pathInfo.indexOf ("/", startPos);
        if (endPos == -1) {
          reportURL = pathInfo.substring (startPos);
        }
        else {
          reportURL = pathInfo.substring (startPos, endPos);
        }

        if (CAFLog.isTracingEnabled) {
          CAFLog.trace ("found report URL request", "PATH_INFO", pathInfo,
              "report url", reportURL, CAFLog.INFO, "request");
        }
      }
      return reportURL;
    }
    catch (Exception e) {
      throw new CAFHandlerException (e, CAFHandlerException.CHECK_FOR_GD_URLS_FAILED);
    }
  }
  /**
   * @see com.norbevia.pogo.pdk.CAFHandler#updatePathInfo(java.lang.String)
   */
  public String updatePathInfo (final String pathInfo)
      throws CAFRuntimeException {

    m_pathInfo = pathInfo; // if there is an exception, default back to this

    try {

      if (CAFLog.isTracingEnabled) {
        CAFLog.trace ("updatePathInfo()", "path info", pathInfo, CAFLog.INFO,
            "request");
      }

      if (pathInfo != null && m_getRequest) {

        if (CAFConfig.m_signedReportUrls) {

          String reportURL = _checkForGDURLs (pathInfo);
          if (reportURL != null) {
            m_reportURLCopy = reportURL; // keep a copy for the signature
            // check during input validation
            buildNewGDURL (pathInfo, reportURL);
          }
        }
      }
    }
    catch (Exception e) {
      CAFExceptionUtilities.handleException (e, CAFHandlerException.UPDATE_PATH_INFO_FAILED);
    }
    return m_pathInfo;
  }
  /**
   * @param pathInfo
   * @param reportURL
   * @throws CAFException
   */
  private void buildNewGDURL (final String pathInfo, final String reportURL)
      throws CAFException {

    String unwrapReportURL = CAFValidator.unwrapSignature (reportURL,
        null);

    final StringBuffer newPathInfo = new StringBuffer (1024);
    newPathInfo.append ("/gd/");
    newPathInfo.append (unwrapReportURL); // append without signature
    final int endSlash = pathInfo.indexOf ("/", 4);
    if (endSlash > -1) {
      final String last = pathInfo.substring (endSlash);
      newPathInfo.append (last);
    }

    m_pathInfo = newPathInfo.toString ();

    if (CAFLog.isTracingEnabled) {
      CAFLog.trace ("modified path info", "PATH_INFO", newPathInfo
          .toString (), CAFLog.INFO, "request");
    }
  }
  /**
   * @see com.norbevia.pogo.pdk.CAFHandler#setAction(java.lang.String)
   */
  public void setAction (final String action) throws CAFRuntimeException {

    try {
      m_action = action;
      if (CAFLog.isTracingEnabled) {
        CAFLog.trace ("setAction()", "action", m_action, CAFLog.INFO, "request");
      }
    }
    catch (Exception e) {
      CAFExceptionUtilities.handleException (e, CAFHandlerException.SET_ACTION_FAILED);
    }
  }
  /**
   * Check the secure state token for validity.
   * 
   * @param secureStateToken -
   *          secure state token
   * @param passport -
   *          passport
   * @return verified flag
   * @throws CAFException
   */
  private static boolean _checkSecureState (final String secureStateToken,
      final String passport) throws CAFException {

    try {

      boolean res = false;

      SecureStateSession sss = null;
      try {
        sss = CAFFactoryImpl.camFactory.createSecureStateSession (
            passport.getBytes ("UTF-8"), secureStateToken
                .getBytes ("UTF-8"));
        res = sss.verifySecureStateToken ();
      }
      catch (CAMCryptoException e) {
        CAFLog.error ("CAM secure state verify failed", "message", e
            .getMessage ());
      }

      if (res) {
        try {
          res = sss.getRequestValidated ();
        }
        catch (CAMCryptoException e) {
          CAFLog.error ("CAM get request validated failed", "message", e
              .getMessage ());
          res = false;
        }

        if (res == false) {
          CAFLog.error ("secure state with false request validated");
        }
      }
      else {
        CAFLog.error ("invalid secure state");
      }

      if (res == false) {
        CAFLog.error ("check secure state failed", "secure state",
            secureStateToken);
      }

      return res;
    }
    catch (Exception e) {
      throw new CAFFirewallException (e, CAFValidatorException.CHECK_SECURE_STATE_FAILED);
    }
  }
  /**
   * Check if there is a valid secure state.
   * 
   * @param ssToken -
   *          secure state token
   * @param passport -
   *          passport
   * @return valid
   * @throws CAFException
   * @throws CAFValidationException
   */
  private static boolean _validSecureState (final String ssToken,
      final String passport) throws CAFValidationException, CAFException {

    boolean res = false;
    if (ssToken != null && passport != null) {
      if (_checkSecureState (ssToken, passport)) {
        res = true;
        if (CAFLog.isTracingEnabled) {
          CAFLog.trace ("valid secure state found", "secure state token",
              ssToken, CAFLog.INFO, "request");
        }
      }
      else {
        throw new CAFValidationException ();
      }
    }
    return res;
  }
  /**
   * Validate all cookies.
   * 
   * @param bbEnv -
   *          BI bus envelope
   * @return valid
   * @throws CAFException
   */
  private boolean validateCookies (final BIBusEnvelope bbEnv)
      throws CAFException {

    boolean valid = true;

    final HdrSession hdrSession = bbEnv.getBiBusHeader ().getHdrSession ();

    final CookieVars cookieVars = hdrSession.getCookieVars ();
    final Set<String> cookieNames = cookieVars.getNames ();

    for (Iterator<String> it = cookieNames.iterator (); it.hasNext ();) {
      final String cookieName = it.next ();
      final String cookieValue = cookieVars.getValue (cookieName);

      if (!(cookieName == null || cookieValue == null)) {

        final CAFValidationData valData = new CAFValidationData ();

        valData.name = cookieName;
        valData.value = cookieValue;
        if (valData.name == null) {
          continue; // the name has to be valid
        }

        if (valData.value == null) {
          valData.value = new String ();
        }

        if (CAFLog.isTracingEnabled) {
          CAFLog.trace ("validateCookies()", "name", valData.name, "value",
              valData.value, CAFLog.DEBUG, "request");
        }

        if (CAFValidator.validateCookie (valData, m_requestObject) == false) {
          valid = false;
          break;
        }
      }
    }

    if (valid == false) {
      CAFLog.error ("validate cookies failed");
    }

    return valid;
  }
  /**
   * Validate all form field variables.
   * 
   * @param bbEnv -
   *          BI bus envelope
   * @param requestObject -
   *          request object
   * @return valid
   * @throws CAFException
   */
  private static boolean validateFormFieldVars (final BIBusEnvelope bbEnv,
      final CAFRequestObject requestObject) throws CAFException {

    boolean valid = true;

    final List values = bbEnv.getFormFieldValues ();
    if (values != null) {
      final Iterator valuesIterator = values.iterator ();

      NameValuePair nvp = null;

      final CAFValidationData valData = new CAFValidationData ();

      while (valuesIterator.hasNext ()) {
        nvp = (NameValuePair) valuesIterator.next ();

        valData.reset ();

        valData.name = nvp.getName ();
        valData.value = nvp.getValue ();

        if (CAFLog.isTracingEnabled) {
          CAFLog.trace ("validateFormFieldVars()", "name", valData.name,
              "value", valData.value, CAFLog.DEBUG, "request");
        }

        if (CAFValidator.validateVariable (valData, requestObject) == false) {
          valid = false;
          break;
        }
      }
    }

    if (valid == false) {
      CAFLog.error ("validate form field variables failed",
          "form fields variables", bbEnv.getFormFieldVars ().asXML ());
    }

    return valid;
  }
  /**
   * Check the report URL.
   * 
   * @param reportURL -
   *          report URL
   * @param requestObject -
   *          request object
   * @return valid
   * @throws CAFException
   */
  private static boolean _checkReportURL (final String reportURL,
      final CAFRequestObject requestObject) throws CAFException {

    boolean valid = true;
    if (reportURL != null) {
      valid = CAFValidator.unwrapAndCheckSignature (reportURL, null,
          requestObject.getPassport (), requestObject.getSigningSession (),
          requestObject.getCAFCookie (), // can be null if no cookie
          // present
          false, false);
    }

    if (valid == false) {
      CAFLog.error ("invalid report URL in path info", "report URL",
          reportURL);
    }

    return valid;
  }
  /**
   * Check if we should bypass validation.
   * 
   * @param bbEnv -
   *          BI bus envelope
   * @return bypass flag
   */
  private boolean _checkForValidationBypass (final BIBusEnvelope bbEnv)
      throws CAFException {

    boolean res = false;

    if (m_action != null) {
      // if it matches the regexp
      if (CAFPatternCache.matchByPatternName (m_action, PATTERN_BYPASS_ACTIONS)) {
        // bypassing action
        // - if it's xts.run - handle in a special manner
        if (m_action.equals ("xts.run")) {
          res = _checkBypassXTSRUN (bbEnv, res);
        }
        // - if it's wsrp then further check the paths
        else {
          if (m_action.equals ("wsrp")) {
            res = _checkBypassWSRP (res);
          }
          // - otherwise just bypass
          else {
            res = true;
          }
        }

        if (CAFLog.isTracingEnabled && res) {
          CAFLog.trace ("validation bypassed because of action match",
              "action", m_action, CAFLog.INFO, "request");
        }
      }
    }

    return res;
  }
  /**
   * @param res -
   *          bypass flag
   * @return bypass flag
   * @throws CAFException
   */
  private boolean _checkBypassWSRP (boolean res) throws CAFException {

    if (m_pathInfo != null) {
      if (CAFPatternCache.matchByPatternName (m_pathInfo,
          PATTERN_BYPASS_PATH_INFOS)) {
        res = true; // bypass
        if (CAFLog.isTracingEnabled) {
          CAFLog.trace ("path info used in validation bypass", "path info",
              m_pathInfo, CAFLog.DEBUG, "request");
        }
      }
    }

    return res;
  }
  /**
   * @param bbEnv -
   *          BI bus envelope
   * @param res -
   *          bypass flag
   * @return res -
   *          bypass flag
   * @throws CAFException
   */
  private boolean _checkBypassXTSRUN (final BIBusEnvelope bbEnv, boolean res)
      throws CAFException {

    String m = bbEnv.getFormValue ("m");
    if (m != null) {
      if (m.equals ("portal/goto.xts")) {
        res = true;
      }

      if (CAFLog.isTracingEnabled && res) {
        CAFLog.trace ("m parameter used in validation bypass", "m", m,
            CAFLog.DEBUG, "request");
      }
    }

    return res;
  }
  /**
   * @param bbEnv -
   *          BI bus envelope
   * @param requestObject -
   *          request object
   */
  private static void _checkTPSessionHeaders (final BIBusEnvelope bbEnv,
      final CAFRequestObject requestObject) throws CAFRuntimeException {

    try {

      final String passport = requestObject.getPassport ();
      final CAFCookie cafCookie = requestObject.getCAFCookie ();

      if (cafCookie != null) {
        cafCookie
            .validateAndExtract (passport, requestObject.getSigningSession ());
      }

      final String tpSession = requestObject.getTPSession ();

      if (passport != null && tpSession != null && cafCookie != null) {

        final String shadow = cafCookie.tpSessionShadow ();

        if (shadow == null || !tpSession.equals (shadow)) {

          if (CAFLog.isTracingEnabled) {

            CAFLog.trace ("third party session does not match shadowed session",
                "third party session", tpSession, "shadow", shadow, CAFLog.TOP,
                "request");
          }

          final CookieVars cookieVars = bbEnv.getBiBusHeader ().getHdrSession ()
              .getCookieVars ();

          cookieVars.remove ("cam_passport"); // reset to no passport
          cookieVars.remove ("cc_session");   // reset to no session
        }
      }
    }
    catch (Exception e) {
      CAFExceptionUtilities.handleException (e, 0);
    }
  }
  /**
   * Update the SOAP envelope. Perform input validation.
   * 
   * @param bbEnv -
   *          BI bus envelope
   * @param isXML -
   *          is XML request
   */
  public void updateSOAPEnvelope (final BIBusEnvelope bbEnv,
      final boolean isXML) throws CAFRuntimeException {

    try {

      if (bbEnv == null) {
        throw new CAFHandlerException (CAFHandlerException.BI_BUS_ENVELOPE_REQUIRED);
      }

      if (CAFLog.isTracingEnabled) {
        final String s = "validateSOAPEnvelope()";
        CAFLog.trace (s, "XML request", String.valueOf (isXML), CAFLog.INFO,
            "request");
        CAFLog.trace (s, "BI-Bus envelope", bbEnv.getAsString (), CAFLog.DEBUG,
            "request");
      }

      m_requestObject = new CAFRequestObject (bbEnv, isXML, m_getRequest);

      boolean done = false;

      // secure state present and valid?
      if (_validSecureState (m_requestObject.getSecureStateToken (),
          m_requestObject.getPassport ())) {

        done = true;
        if (CAFLog.isTracingEnabled) {
          CAFLog.trace ("update SOAP envelope bypassed because of valid "
              + "secure state", CAFLog.INFO);
        }
      }

      // validation bypass?
      if (done == false) {
        done = _checkForValidationBypass (bbEnv);
      }

      // if not done yet
      // - check context id when we have a passport
      // - check third party session value
      if (done == false) {
        if (m_requestObject.getPassport () != null) {
          if (m_requestObject.checkContextId (m_externalRequest) == false) {
            throw new CAFValidationException ();
          }
        }

        if (CAFConfig.m_tpSessionHeader != null) {
          _checkTPSessionHeaders (bbEnv, m_requestObject);
        }
      }

      // perform input validation unless it's all done already
      if (!done) {
        applyCAFInputValidation (bbEnv, isXML);
      }

      // Check the XSRF cookie and header consistency, unless disabled with
      // system property
      if (done == false) {
        done = Boolean.getBoolean ("disableXSRFCheck");
      }

      if (done == false) {  
        // gather the FormFields items that decide whether the XSRF check applies
        String         ppClientCaf               = null;
        String         htsClientCaf              = null;
        String         mPNotificationEMail       = null;
        String         mValue                    = null;
        String         psNavSourceValue          = null;
        String         prevPsNavSrc              = null;
        String         iFrmcmd                   = null;
        String         psNavOp                   = null;
        String         mClass                    = null;
        String         mNewClass                 = null;
  
        CAFLog.trace("updateSOAPEnvelope() dumping SOAP request: "+bbEnv.getAsString(), CAFLog.DEBUG);

        final List values = bbEnv.getFormFieldValues ();

        if (values != null) {
          final Iterator valuesIterator = values.iterator ();

          NameValuePair nvp = null;
          String        name= null;
          String        value=null;
  
          while (valuesIterator.hasNext ()) {
            
            nvp    = (NameValuePair) valuesIterator.next ();
            name   = nvp.getName();
            value  = nvp.getValue();
            
            if (name.equalsIgnoreCase ("pp_client_caf")) {
              ppClientCaf = value;
              CAFLog.trace("updateSOAPEnvelope() found pp_client_caf token in FormFields: "+ppClientCaf, CAFLog.DEBUG);
              break;
            }
            else if (name.equalsIgnoreCase ("hts_client_caf")) {
              htsClientCaf = value;
              CAFLog.trace("updateSOAPEnvelope() found hts_client_caf token in FormFields: "+htsClientCaf, CAFLog.DEBUG);
              break;
            }
            else if (name.equalsIgnoreCase ("m_p_notificationEMail")) {
              mPNotificationEMail = value;
              CAFLog.trace("updateSOAPEnvelope() found m_p_notificationEMail in FormFields: "+mPNotificationEMail, CAFLog.DEBUG);    
              continue;
            }
            else if (name.equalsIgnoreCase ("m")) {
              mValue = value;
              CAFLog.trace("updateSOAPEnvelope() found m in FormFields: "+mValue, CAFLog.DEBUG); 
              continue;
            }
            else if (name.equalsIgnoreCase ("ps_nav_source")) {
              psNavSourceValue = value;
              CAFLog.trace("updateSOAPEnvelope() found ps_nav_source in FormFields: "+psNavSourceValue, CAFLog.DEBUG);    
              continue;
            }
            else if (name.equalsIgnoreCase ("prev_ps_nav_src")) {
              prevPsNavSrc = value;
              CAFLog.trace("updateSOAPEnvelope() found prev_ps_nav_src in FormFields: "+prevPsNavSrc, CAFLog.DEBUG);
              continue;
            }
            else if (name.equalsIgnoreCase ("ifrmcmd")) {
              iFrmcmd = value;
              CAFLog.trace("updateSOAPEnvelope() found ifrmcmd in FormFields: "+iFrmcmd, CAFLog.DEBUG);    
              continue;
            }
            else if (name.equalsIgnoreCase ("ps_nav_op")) {
              psNavOp = value;
              CAFLog.trace("updateSOAPEnvelope() found ps_nav_op in FormFields: "+psNavOp, CAFLog.DEBUG);
              continue;
            }
            else if (name.equalsIgnoreCase ("m_class")) {
              mClass = value;
              CAFLog.trace("updateSOAPEnvelope() found m_class in FormFields: "+mClass, CAFLog.DEBUG);
              continue;
            }
            else if (name.equalsIgnoreCase ("m_new_class")) {
              mNewClass = value;
              CAFLog.trace("updateSOAPEnvelope() found m_new_class in FormFields: "+mNewClass, CAFLog.DEBUG);
              continue;
            }
          }
        }
  
        boolean bypass = true;
  
        if (ppClientCaf != null) {
          bypass = false;
        }
        else if (htsClientCaf != null) {
          bypass = false;
        }
        else if (mPNotificationEMail != null
                  && mValue != null && mValue.endsWith("submit.xts")
                  && psNavSourceValue != null && psNavSourceValue.endsWith("personal.xts")
                  && prevPsNavSrc != null && prevPsNavSrc.endsWith("general.xts")) {
          bypass = false;
        }
        else if (
          (iFrmcmd != null && iFrmcmd.equals("create")
            && psNavOp != null && psNavOp.equals("submit")
            && mClass != null && mClass.equals("subscriptionFolder")
            && psNavSourceValue != null && psNavSourceValue.endsWith("new_general.xts")
          )
          ||
          (mNewClass != null && mNewClass.equals("subscriptionFolder")
            && psNavSourceValue != null && psNavSourceValue.endsWith("new_actions.xts")
          )
          ) {
          bypass = false;
        }
  
        if (bypass == false) {
          String cookieXSRFValue = null;
    
          // look for XSRF token
          final HdrSession hdrSession = bbEnv.getBiBusHeader ().getHdrSession ();
  
          final CookieVars cookieVars = hdrSession.getCookieVars ();
          final Set<String> cookieNames = cookieVars.getNames ();
  
          for (Iterator<String> it = cookieNames.iterator (); it.hasNext ();) {
            final String cookieName = it.next ();
            final String cookieValue = cookieVars.getValue (cookieName);
    
            if (cookieName.equalsIgnoreCase ("XSRF-TOKEN")) {
              cookieXSRFValue = cookieValue;
              CAFLog.trace("updateSOAPEnvelope() XSRF token cookie: "+cookieXSRFValue, CAFLog.DEBUG);
              break;
            }
          }
    
          if (cookieXSRFValue != null) {      
            // look for X-XSRF header                if no match - raise an exception
            String headerXSRFValue = null;
    
            headerXSRFValue = bbEnv.getEnvironmentValue("X-XSRF-TOKEN");
            CAFLog.trace("updateSOAPEnvelope() XSRF token header: "+headerXSRFValue, CAFLog.DEBUG);
            if (headerXSRFValue != null) {
              if (headerXSRFValue.equals(cookieXSRFValue)) {
                CAFLog.trace("updateSOAPEnvelope() XSRF tokens match - cookie: "+cookieXSRFValue+" header: "+headerXSRFValue, CAFLog.DEBUG);
              }
              else {
                CAFLog.error("updateSOAPEnvelope() XSRF tokens do not match");
                throw new CAFValidationException ();
              }
            }
            else {            
              CAFLog.error("updateSOAPEnvelope headerXSRFValue : null");
              throw new CAFValidationException ();
            }
          }
          else {
            CAFLog.trace("updateSOAPEnvelope cookieXSRFValue : null", CAFLog.DEBUG);
          }
        }
      }
    }
    catch (Exception e) {
      CAFExceptionUtilities.handleException (e, CAFHandlerException.VALIDATE_SOAP_ENVELOPE_FAILED);
    }
  }
  /**
   * @param bbEnv -
   *          BI bus envelope
   * @param isXML -
   *          is XML request
   * @throws CAFException
   * @throws CAFValidationException
   */
  private void applyCAFInputValidation (final BIBusEnvelope bbEnv,
      final boolean isXML) throws CAFException, CAFValidationException {

    // perform input validation
    // - cookies
    // - report URL from the path info
    // - XML document or formfield variables
    boolean valid = true;

    if (CAFRules.cookieRules ()) {
      valid = validateCookies (bbEnv);
    }

    if (valid && m_reportURLCopy != null) {
      valid = _checkReportURL (m_reportURLCopy, m_requestObject);
    }

    if (valid == true) {
      if (isXML) {
        if (!CAFRules.validateDocument (bbEnv, m_requestObject)) {
          valid = false;
        }
      }
      else {
        valid = validateFormFieldVars (bbEnv, m_requestObject);
      }
    }

    if (valid == false) {
      throw new CAFValidationException ();
    }
  }
  /**
   * @param responsePassport -
   *          response passport
   * @return cookie array
   */
  public Cookie[] getCookiesToSet (final String responsePassport)
      throws CAFRuntimeException {

    Cookie[] res = null;

    try {
      if (m_requestObject.isLogoff()) {

        // delete this Cookie on a logoff request

        CAFCookie cafCookie = m_requestObject.getCAFCookie ();

        if (cafCookie == null) {
          cafCookie = new CAFCookie ("");
          if (CAFLog.isTracingEnabled) {
            CAFLog.trace ("getCookiesToSet()",
                "Logoff Request - Create New Cookie", "", CAFLog.DEBUG);
          }
        }

        cafCookie.update (m_requestObject.getPassport (),
            m_requestObject.getSigningSession (),
            m_requestObject.getTPSession ());

        // create the caf cookie
        final String strCookie = cafCookie.toString ();

        // create the cookie
        final Cookie c = new Cookie ("caf", strCookie); // cookie name

        // set the max age of the cookie
        c.setMaxAge (0);

        // write the cookie to the response
        res = new Cookie[1];
        res[0] = c;
        if (CAFLog.isTracingEnabled) {
          CAFLog.trace ("getCookiesToSet()",
              "Logoff Request - Delete Cookie", strCookie, CAFLog.DEBUG);
        }
      }
      else {

        if (CAFLog.isTracingEnabled) {
          CAFLog.trace ("getCookiesToSet()", "response passport",
              responsePassport, CAFLog.DEBUG);
        }

        CAFCookie cafCookie = m_requestObject.getCAFCookie ();

        if (cafCookie == null) {
          cafCookie = new CAFCookie ();
        }

        cafCookie.update (m_requestObject.getPassport (),
            m_requestObject.getSigningSession (),
            m_requestObject.getTPSession ());

        Cookie c = null;

        if (responsePassport != null) {

          // user logged in so we must reset the tp session

          cafCookie.resetTPSession ();

          // use a new signing session if the request has none
          SigningSession signingSession = m_requestObject
              .getSigningSession ();

          if (signingSession == null) {
            signingSession = CAFFactoryImpl.camFactory
                .createSigningSession ();
          }

          cafCookie.update (responsePassport, signingSession,
              m_requestObject.getTPSession ());
        }

        if (CAFLog.isTracingEnabled) {
          CAFLog.trace ("getCookiesToSet()", "CAF cookie",
              (cafCookie == null) ? null : cafCookie.toString (),
              "updated", (cafCookie == null) ? "false" : String
                  .valueOf (cafCookie.updated ()), CAFLog.DEBUG, "request");
        }

        // create the cookie only if caf cookie is updated
        if (cafCookie.updated ()) {
          final String strCAFCookie = cafCookie.toString ();
          // create the cookie
          c = new Cookie ("caf", strCAFCookie); // cookie name
          if (c != null) {
            // write the cookie to the response
            res = new Cookie[1];
            res[0] = c;
          }
        }
      }

      if (CAFLog.isTracingEnabled) {
        CAFLog.trace ("getCookiesToSet()", "cookie",
            (res == null) ? "none" : res[0].getValue (), CAFLog.DEBUG,
            "request");
      }
    }
    catch (Exception e) {
      CAFExceptionUtilities.handleException (e, CAFHandlerException.GET_COOKIES_TO_SET_FAILED);
    }

    return res;
  }
  /**
   * @return secure state from the CAFRequestObject
   */
  public String getSecureState () throws CAFRuntimeException {

    String res = null;

    try {

      if (m_requestObject == null) {
        throw new CAFHandlerException (CAFHandlerException.REQUEST_OBJECT_REQUIRED);
      }

      res = m_requestObject.getSecureStateToken ();

      if (res == null) {

        String passport = m_requestObject.getPassport ();
        if (CAFLog.isTracingEnabled) {
          CAFLog.trace ("getSecureState()", "passport", passport, CAFLog.DEBUG,
              "request");
        }
        if (passport != null) {
          SecureStateSession sss = CAFFactoryImpl.camFactory.createSecureStateSession (
              passport.getBytes ("UTF-8"));
          sss.setRequestValidated (true);
          sss.setRequestExternal (m_externalRequest);
          res = new String (sss.getSecureStateToken (), "UTF-8");
        }
      }

      if (CAFLog.isTracingEnabled) {
        CAFLog.trace ("getSecureState()", "secure state token", res, CAFLog.DEBUG,
            "request");
      }
    }
    catch (Exception e) {
      CAFExceptionUtilities.handleException (e, CAFHandlerException.GET_SECURE_STATE_FAILED);
    }

    return res;
  }
    /**
   * @return external request indicator
   */
  public boolean getExternal () {

    return m_externalRequest;
  }
  /**
   * This function will parse the input string and drop the parameters for the runOptionEnum.
   * 
   * @param search the string to parse and modify as required.
   * @return the modified search string, if any. Search is not modified if the runOptionEnum is not present.
   */
  public String dropGlobalParameters(final String search){
	
	  StringBuffer returnValue = null;
	  
	  if(search == null){
		 returnValue = new StringBuffer();
	  }
	  else{
		 returnValue = new StringBuffer(search);
	  }
	  
	  if(search != null){
		  
		  int length=search.length();
		  
		  if(length > 0){
			  String temp = search.toLowerCase();
			  int start = temp.indexOf(GLOBAL_PARAMETERS.toLowerCase());
			  
			  if(start == -1){
				 return search;
			  }
			  
			  int nextParam = search.indexOf('&', start);
			  
			  if(start != 0){
				  start--;
			  }
			  
			  if(nextParam != -1){
				  if(start == 0 && nextParam != (length-1)){
					 nextParam++;
				  }
			  }
			  else{
				  nextParam = length;
			  }
			  
			  returnValue.replace(start, nextParam, "");  // delete the runOptionEnum parameters if any.
		  }
	  }
	  
	  return returnValue.toString();
  }    
}
