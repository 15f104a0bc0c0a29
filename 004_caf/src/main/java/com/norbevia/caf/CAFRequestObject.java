/*
 * Holds the per-request security state taken from a bus envelope and decides whether the request's
 * context id is acceptable. The constructor does the setup work in a fixed order: it checks the
 * passport's length and reduces it to its passport ID, then creates a signing session. It then
 * reads the context id either from the XML CAF header or from form values, reads the "caf" cookie,
 * and flushes cached capabilities on CAM logon or logoff actions. Callers then invoke
 * checkContextId, which verifies and unwraps the signed id into m_unwrapContextId. It then matches
 * that id against the context implied by the request.
 */
package com.norbevia.caf;

import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.caf.cache.CAFACLCapabilityCache;
import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.common.CAFGlobals;
import com.norbevia.caf.common.CAFValidationException;
import com.norbevia.caf.config.CAFConfig;
import com.norbevia.caf.logging.CAFLog;
import com.norbevia.ccl4j.bibus.CAMCookie;
import com.norbevia.ccl4j.bibus.CAMCookieFactory;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.BiBusHeader;
import com.norbevia.pogo.pdk.common.Caf;
import com.norbevia.pogo.pdk.common.Cam;

import java.util.StringTokenizer;

public class CAFRequestObject {
  private boolean m_getRequest = false;
  private String m_passport = null;
  /**
   * Created in the constructor and passed to the signature check when a context id is unwrapped.
   */
  private SigningSession m_signingSession;
  private CAFCookie m_cafCookie = null;
  private String m_tpSession = null;
  /**
   * Plain id recovered from a signed context id, such as "qs". It stays null until
   * checkSignatureAndUnwrapContextId succeeds on a non-empty id, and it is cleared again if the
   * component-name check fails.
   */
  private String m_unwrapContextId = null;
  private String m_secureStateToken = null;
  /**
   * Raw signed context id as received, from the XML header or from the cafcontextid or
   * ui.cafcontextid form value. Null when absent.
   */
  private String m_contextId = null;
  private BIBusEnvelope m_bbEnv = null;
  /**
   * Value of the form parameter "m". For form requests this value, matched against QS_PATTERN or
   * ES_PATTERN, decides the context.
   */
  private String m_mParam = null;
  private boolean m_xmlRequest = false;
  private boolean m_isLogoffAction = false;
  
  /**
   * Matches "qs/..." paths of up to 500 characters, or "async/conv", ending in ".xts", with an
   * optional leading "./" or "/". For example, "/qs/report.xts" and "async/conv.xts" both match.
   */
  private static final String QS_PATTERN = "(\\./|/)?((qs/.{1,500})|(async/conv))\\.xts$";
  private static final String ES_PATTERN = "(\\./|/)?(ags/.{1,500})\\.xts$";
  private static final String PARAM_CONTEXT_ID = "cafcontextid";
  private static final String PARAM_ALTERNATE_CONTEXT_ID = "ui.cafcontextid";
  private static final String PARAM_M = "m";
  private static final int MAX_PASSPORT_LENGTH = 94;
  
  public static final String m_CONTEXT_ID_SEPARATOR = "|";
  
  /**
   * Copies the secure state token and the context id from the CAF header element. A value of "nil"
   * in any letter case counts as absent. An empty context id is stored as null, but an empty
   * secure state token is kept as "".
   */
  private void _extractXMLContext(BiBusHeader biBusHeader) throws CAFException
  {
    if (biBusHeader != null) {
      Caf caf = biBusHeader.getCaf();      
      if (caf != null) {
        if (CAFLog.isTracingEnabled) CAFLog.trace("CAF element found","CAF element",caf.asXML(),CAFLog.DEBUG);
        String s = caf.getSecureState();
        if ((s != null) && (!"nil".equalsIgnoreCase(s))) {
          m_secureStateToken = s;
          if ((m_secureStateToken.length() != 0) && (CAFLog.isTracingEnabled)) 
            CAFLog.trace("secure state found","secure state token",m_secureStateToken,CAFLog.DEBUG);
        }
        String contextId = caf.getContextID();
        if ((contextId != null) && (!"nil".equalsIgnoreCase(contextId)))
        {
          m_contextId = contextId;
          if (m_contextId.length() == 0) m_contextId = null;
          else if (CAFLog.isTracingEnabled) CAFLog.trace("XML context id found","context id",m_contextId,CAFLog.DEBUG);
        }
      }
      else if (CAFLog.isTracingEnabled) {
        CAFLog.trace("CAF element not found",CAFLog.DEBUG, getClass().getName());
      }
    }
  }
  
  /**
   * Flushes the capability cache for this passport when the CAM action starts with "logon" or is
   * exactly "logoff", so later checks reload capabilities. A "logoff" action also sets the flag
   * that isLogoff reports. Nothing happens without a header, a passport or a CAM element.
   */
  private void _checkCAMAction(BiBusHeader biBusHeader,
                               String passport) throws CAFException
  {   
    if ((biBusHeader != null) && (passport != null)) {
      Cam cam = biBusHeader.getCam();
      if (cam != null) {
        String strAction = cam.getAction();
        if ((strAction != null) && ((strAction.startsWith("logon")) || (strAction.equals("logoff"))))
        {
          _checkLogoff(strAction);
          CAFACLCapabilityCache.staticFlushCapabilities(passport);
          if (CAFLog.isTracingEnabled) CAFLog.trace("CAM action triggered capability cache flush",
            "action",strAction,"passport","<hidden>",CAFLog.DEBUG);
        }
      }
    }
  }
  
  private void _checkLogoff(String action){
    if(action.equals("logoff")){
      m_isLogoffAction = true;
    }
  }
  public boolean isLogoff(){
    
    if(m_isLogoffAction){
      return true;
    }else{
      return false;
    }
  }
  
  /**
   * Used for non-XML requests. It tries cafcontextid first and falls back to ui.cafcontextid only
   * when the first is missing. It also captures "m" for _determineContext.
   */
  private void _extractFormContext() throws CAFException
  {
    m_contextId = m_bbEnv.getFormValue(PARAM_CONTEXT_ID);
    if (m_contextId == null) m_contextId = m_bbEnv.getFormValue(PARAM_ALTERNATE_CONTEXT_ID);
    if ((CAFLog.isTracingEnabled) && (m_contextId != null)) {
      CAFLog.trace("form context id found","context id",m_contextId,CAFLog.DEBUG);
    }
    m_mParam = m_bbEnv.getFormValue(PARAM_M);
    if ((CAFLog.isTracingEnabled) && (m_mParam != null)) {
      CAFLog.trace("m parameter found","m",m_mParam,CAFLog.DEBUG);
    }    
  }
  
  
  private void _extractCAFCookie(BIBusEnvelope bbEnv) throws CAFException
  {
    String strCAFCookie = bbEnv.getCookieValue("caf");
    if (strCAFCookie != null) {
      m_cafCookie = new CAFCookie(strCAFCookie);
      if (CAFLog.isTracingEnabled) CAFLog.trace("CAF cookie found","CAF cookie",strCAFCookie,CAFLog.DEBUG);
      if (CAFConfig.m_tpSessionHeader != null) {
      }
    }
  }
  

  
  /**
   * The passport length check runs before CAM cookie parsing. Any parse failure is turned into a
   * CAFValidationException, and after that m_passport holds only the passport ID. The signing
   * session must exist before checkContextId, because the signature check reads it through
   * getSigningSession.
   */
  CAFRequestObject(BIBusEnvelope bbEnv,boolean xmlRequest,boolean getRequest) throws CAFException, CAFValidationException
  {
    m_getRequest = getRequest;
    m_bbEnv = bbEnv;
    m_passport = m_bbEnv.checkAuthenticated();
    m_xmlRequest = xmlRequest;
    if (CAFLog.isTracingEnabled)
    {
      String s = "CAFRequestObject constructor";
      CAFLog.trace(s,"XML request",String.valueOf(m_xmlRequest),"GET request",String.valueOf(m_getRequest),CAFLog.DEBUG);
      CAFLog.trace(s,"passport",(m_passport == null) ? null : "<hidden>",CAFLog.DEBUG);
    }
    if ((m_passport != null) && (m_passport.length() > MAX_PASSPORT_LENGTH)) {
      CAFLog.error("passport length greater than allowed maximum","passport length", String.valueOf(m_passport.length()),"maximum",String.valueOf(MAX_PASSPORT_LENGTH));
      throw new CAFValidationException();
    }
    try
    {
      CAMCookie cookie = CAMCookieFactory.createCAMCookie(m_passport);
      m_passport = cookie.getPassportID();
    }
    catch (Exception e)
    {
      CAFLog.error("CAMCookie constructor error");
      throw new CAFValidationException();
    }
    try {
      m_signingSession = CAFFactoryImpl.camFactory.createSigningSession();
    }
    catch (Exception e) {
      throw new CAFFirewallException(e,CAFFirewallException.CREATE_SIGNING_SESSION_FAILED);
    }
    BiBusHeader biBusHeader = bbEnv.getBiBusHeader();
    if (xmlRequest) _extractXMLContext(biBusHeader);
    else _extractFormContext();
    _extractCAFCookie(bbEnv);
    // Receives the already reduced passport ID, so the cache flush is keyed the same way as the
    // value getPassport returns.
    _checkCAMAction(biBusHeader, m_passport);
    if (CAFConfig.m_tpSessionHeader != null) {
      String tpSession = null;
      // REMOTE_USER is read under its own name, and any other configured header is read with an
      // "HTTP_" prefix. For example, a configured header "X_SESSION" is looked up as
      // "HTTP_X_SESSION".
      if (CAFConfig.m_tpSessionHeader.equalsIgnoreCase("REMOTE_USER")) {
        tpSession = bbEnv.getEnvironmentValue(CAFConfig.m_tpSessionHeader);
      }
      else {
        tpSession = bbEnv.getEnvironmentValue("HTTP_" + CAFConfig.m_tpSessionHeader);
      }
      m_tpSession = tpSession;
      if (CAFLog.isTracingEnabled) CAFLog.trace("CAFRequestObject constructor","third party session header",CAFConfig.m_tpSessionHeader,"third party session",m_tpSession,CAFLog.TOP,"request");
    }
  }
  
  
  /**
   * A null contextId skips unwrapping entirely, leaving res true. An empty one fails at once.
   * Otherwise the signed id is unwrapped into buf, which must hold exactly two '|'-separated
   * tokens. For example, "<timestamp>|qs" has its first token passed to checkTimestamp and its
   * second, "qs", stored as m_unwrapContextId. Whenever res is still true, the stored id must also
   * pass the component-name check. Any unexpected exception is rethrown as a CAFFirewallException.
   */
  public boolean checkSignatureAndUnwrapContextId(String contextId) throws CAFException
  {
    try {
      boolean res = true;
      if (contextId != null)
      {
        if (contextId.length() == 0)
        {
          CAFLog.error("invalid length 0 context id");
          res = false;
        }
        else {
          StringBuffer buf = new StringBuffer(64);
          res = CAFValidator.unwrapAndCheckSignature(contextId,buf,m_passport,getSigningSession(),m_cafCookie,true,false);
          StringTokenizer st = null;
          if (res) {
            st = new StringTokenizer(buf.toString(),"|");
            if (st.countTokens() != 2)
            {
              res = false;
              CAFLog.error("context id must contain two tokens separated by the '|' character","buffer",buf.toString());
            }
          }
          else {
            CAFLog.error("context id signature check failed","unwrap context id",buf.toString());
          }
          if (res) {
            // Only reached when the tokenizer was built and holds two tokens, so both nextToken
            // calls are safe.
            res = CAFValidator.checkTimestamp(st.nextToken());
            if (!res) {
              CAFLog.error("context id timestamp check failed");
            }
          }
          if (res) {
            m_unwrapContextId = st.nextToken();
          }
        }
      }
      if (res) {
        if (!CAFGlobals.checkComponentName(m_unwrapContextId))
        {
          res = false;
          CAFLog.error("context id with invalid component", "component", m_unwrapContextId);
          m_unwrapContextId = null;
        }
      }
      if (!res) {
        CAFLog.error("invalid context id","context id",contextId);
      }
      return res;
    }
    catch (Exception e) {
      throw new CAFFirewallException(e,CAFFirewallException.CHECK_AND_UNWRAP_CONTEXT_ID_FAILED);
    }
  }
  
  /**
   * XML requests take the unwrapped id itself as the context. Form requests with an "m" value get
   * "qs" or "es" from the path patterns, or null if neither matches. Form requests without "m"
   * accept only an unwrapped id of "ps" or "icd" as the context, and "cmm" and all other ids give
   * null. Because it may read m_unwrapContextId, this must run after the id has been unwrapped.
   */
  private String _determineContext() throws CAFException, CAFValidationException
  {
    String res = null;
    if (m_xmlRequest) res = m_unwrapContextId;
    else if (m_mParam != null)
    {
      if (CAFPatternCache.find(m_mParam,QS_PATTERN)) {
        res = "qs";
      }
      else if (CAFPatternCache.find(m_mParam,ES_PATTERN)) {
        res = "es";
      }
    }
    else {
      if ("ps".equals(m_unwrapContextId)) {
        res =  "ps";
      } else if ("cmm".equals(m_unwrapContextId)) {
        res =  null;
      } else if ("icd".equals(m_unwrapContextId)) {
        res =  "icd";
      }
    }
    if (CAFLog.isTracingEnabled) {
      CAFLog.trace("determineContext()","context",res,CAFLog.DEBUG);
    }
    return res;
  }
  
  /**
   * XML requests need a context id only when they are external. Form requests need one whenever a
   * context was determined. For example, a form request with m "qs/x.xts" gives context "qs", so
   * an id is required.
   */
  private boolean _contextIdRequired(String context,boolean externalRequest) throws CAFException
  {
    try
    {
      boolean res = false;
      if (m_xmlRequest) {
        if (externalRequest) {
          res = true;
        }
      }
      else if (context != null) {
        res = true;
      }
      if (CAFLog.isTracingEnabled) CAFLog.trace("isContextIdRequired()","required",String.valueOf(res),CAFLog.DEBUG);
      return res;
    }
    catch (Exception e)
    {
      throw new CAFFirewallException(e,CAFFirewallException.IS_CONTEXT_ID_REQUIRED_FAILED);
    }
  }
  
  /**
   * A present context id must verify even when none is required. The verification runs before
   * _determineContext so that the unwrapped id is available to it. When an id is required, a
   * missing unwrapped id or a null context fails. Otherwise the id must equal the context. For XML
   * requests the context is the id itself, so this only confirms that the id is one of the known
   * contexts.
   */
  public boolean checkContextId(boolean requestExternal) throws CAFValidationException, CAFException
  {
    boolean res = true;
    if (m_contextId != null) {
      res = _isContextIDValid();
    }
    String context = _determineContext();
    if ((res) && (_contextIdRequired(context,requestExternal)))
    {
      if (m_unwrapContextId == null)
      {
        CAFLog.error("null context id");
        res = false;
      }
      else {
        if (context == null)
        {
          CAFLog.error("null context");
          res = false;
        }
        else res = _isKnownContext(context);
        if (!res) {
          CAFLog.error("invalid context id for context","unwrap context id",m_unwrapContextId,"context",context);
        }
      }
    }
    if (!res) {
      CAFLog.error("check context id failed");
    }
    return res;
  }
  
  private boolean _isContextIDValid() throws CAFException
  {
    boolean res = false;
    if (checkSignatureAndUnwrapContextId(m_contextId)) {
      if (CAFLog.isTracingEnabled) CAFLog.trace("valid context id found","context id",m_contextId,"unwrap context id",m_unwrapContextId,CAFLog.INFO);
      res = true;
    }
    else {
      res = false;
    }
    return res;
  }
  
  /**
   * Accepts only the listed context names, each requiring the unwrapped id to equal it exactly.
   * Any other context is logged and rejected.
   */
  private boolean _isKnownContext(String context) throws CAFException
  {
    boolean res;
    if (context.equals("es")) {
      res = m_unwrapContextId.equals(context);
    }
    else if (context.equals("ans")) {
      res = m_unwrapContextId.equals(context);
    }
    else if (context.equals("qs")) {
      res = m_unwrapContextId.equals(context);
    }
    else if (context.equals("rs")) {
      res = m_unwrapContextId.equals(context);
    }
    else if (context.equals("ps")) {
      res = m_unwrapContextId.equals("ps");
    }
    else if (context.equals("pc")) {
      res = m_unwrapContextId.equals("pc");
    } else if (context.equals("pp")) {
      res = m_unwrapContextId.equals("pp");
    } else if (context.equals("aa")) {
      res = m_unwrapContextId.equals("aa");
    } else if (context.equals("cmm")) {
      res = m_unwrapContextId.equals("cmm");
    }
    else if (context.equals("icd")) {
      res = m_unwrapContextId.equals("icd");
    } else if (context.equals("viz")) {
      res = m_unwrapContextId.equals("viz");
    }
    else if (context.equals("rv")) {
      res = m_unwrapContextId.equals("rv");
    } 
    else {
      CAFLog.error("unknown context","context",context);
      res = false;
    }
    return res;
  }
  
  public SigningSession getSigningSession()
  {
    return m_signingSession;
  }
  
  public String getPassport()
  {
    return m_passport;
  }
  
  public void setCAFCookie(CAFCookie cafCookie)
  {
    m_cafCookie = cafCookie;
  }
  
  public CAFCookie getCAFCookie()
  {
    return m_cafCookie;
  }
  
  public String getTPSession()
  {
    return m_tpSession;
  }
  
  public boolean isGetRequest()
  {
    return m_getRequest;
  }
  
  public String getSecureStateToken()
  {
    return m_secureStateToken;
  }
  
  public String getUnwrapContextId()
  {
    return m_unwrapContextId;
  }
}
