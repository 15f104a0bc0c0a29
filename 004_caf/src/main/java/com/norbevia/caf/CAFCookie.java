package com.norbevia.caf;

import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.logging.CAFLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Holds the CAF cookie, whose value is a wrapped passport list, optionally followed by "|" and a
 * wrapped third party session shadow. The wrapped parts stay as received until validateAndExtract
 * unwraps them into m_passportList and m_tpSessionShadow.
 */
public class CAFCookie
{   
    /**
     * Once the list reaches this size the oldest passport is dropped before a new one is added, so
     * the list never holds more than 32.
     */
    private static final int m_MAX_PASSPORT_LIST_SIZE = 32;
    private static final int m_LARGE_CAF_COOKIE_SIZE = 3136;
    private static final int m_LARGE_SESSION_SHADOW_SIZE = 256;
    private static final String m_ITEM_SEPARATOR = "|";
    private String m_cookiePassportList = null;
    private String m_cookieTPSessionShadow = null;
    private boolean m_updated = false;
    private boolean m_validated = false;
    private LinkedList m_passportList = null;
    private String m_tpSessionShadow = null;
    /**
     * Cleared only by a constructor that sees too many tokens, and set again by update.
     * validateAndExtract only logs it.
     */
    private boolean m_valid = true;
        
    /**
     * Constructor.
     * @param    value A CAF Cookie string.
     */
    public CAFCookie(String value) throws CAFException
    {
        if (value != null && value.length() > 0)
        {
            StringTokenizer st = new StringTokenizer(value, CAFCookie.m_ITEM_SEPARATOR);
            // there is always one token.
            m_cookiePassportList = st.nextToken();
            // there may be a session shadow.
            if (st.countTokens() == 1)
            {
                m_cookieTPSessionShadow = st.nextToken();
            }         
            
            // With three or more tokens the shadow is never consumed, so the remaining count stays
            // nonzero and both parts are discarded. For example, "A|B" keeps list A and shadow B,
            // while "A|B|C" keeps neither.
            if (st.countTokens() != 0)
            {
                CAFLog.error("too many tokens in CAF cookie", "CAF cookie", value);
                resetPassportList();
                resetTPSession();
                m_valid = false;
            }
        }       
        
    }
    /**
     * Constructor.
     */
    public CAFCookie() throws CAFException
    {
        this(null);
    }
    private void resetPassportList()
    {
        m_passportList = null;
        m_cookiePassportList = null;
    }
    
    public void resetTPSession()
    {
        m_tpSessionShadow = null;
        m_cookieTPSessionShadow = null;
    }
    
    /**
     * The unwrapped content is "hours|passport1|passport2...". The first token is the timestamp
     * written by updatePassportList and must pass checkTimestamp; every later token is a passport.
     * On any failure m_passportList is left as it was and false is returned.
     */
    private boolean validateAndExtractPassports(String wrapPassportList, SigningSession signingSession) throws CAFException
    {
        boolean valid = false;
        // extract the passport list from CAF cookie.
        StringBuffer buf = new StringBuffer(CAFCookie.m_LARGE_CAF_COOKIE_SIZE);  
        valid = CAFValidator.unwrapAndCheckSignature(wrapPassportList, buf, null, signingSession, null, true, true); 
        StringTokenizer st = null;
        if (valid)
        {
            st = new StringTokenizer(buf.toString(), CAFCookie.m_ITEM_SEPARATOR);
            if (st.countTokens() < 2)
            {
                // must contain a least a timestamp and one passport.
                valid = false;
                CAFLog.error("invalid number of tokens ('" + CAFCookie.m_ITEM_SEPARATOR
                                + "' separated) in CAF cookie", "CAF cookie buffer", buf.toString());   
            }
        }       
        if (valid)
        {   
            valid = CAFValidator.checkTimestamp(st.nextToken());
            if (!valid)
            {
                CAFLog.error("caf cookie timestamp check failed");              
            }
        }       
        if (valid)
        {
            String token = null;
            m_passportList = new LinkedList();
            // create list from rest of tokens.
            while (st.hasMoreTokens())
            {
                token = st.nextToken();
                m_passportList.add(token);
            }
        }       
        if (!valid)
        {
            CAFLog.error("validate and extract CAF cookie passport list failed",
                         "passport list", wrapPassportList);
        }
        
        return valid;
    }       
    
    /**
     * The shadow was signed with the user's passport in updateTPSessionShadow, so it is checked
     * against the passport given here.
     */
    private boolean validateAndExtractTPSessionShadow(String wrapTPSessionShadow, String passport, SigningSession signingSession) throws CAFException
    {
        boolean valid = false;
        
        // extract the session shadow from CAF cookie.
        StringBuffer buf = new StringBuffer(CAFCookie.m_LARGE_SESSION_SHADOW_SIZE);
        if (CAFValidator.unwrapAndCheckSignature(wrapTPSessionShadow, buf, passport, signingSession, null, false, false))
        {
            m_tpSessionShadow = buf.toString();
            valid = true;
        }
        else
        {   
            valid = false;
            CAFLog.error("validate and extract session shadow failed",
                         "session shadow", wrapTPSessionShadow);
        }       
        
        return valid;
    }  
    
    /**
     * This method validates & extracts the passport list and/or private info from the
     * value of the cookie.
     * @param passport user's passport. It may be null if this method is to be called as part of the
     * request processing.
     * @param signingSession signing session of the user.
     * @return void
     */
    public void validateAndExtract(String passport, SigningSession signingSession) throws CAFException
    {
        // Any exception, including one from logging, is rethrown as a CAFCookieException with
        // VALIDATE_FAILED.
        try
        {
            if (!m_valid)
            {
                CAFLog.error("CAF cookie for validate and extract invalid since construction");
            }
            
            // This runs once per instance. Later calls do nothing, even if the first pass reset
            // parts.
            if (!m_validated)           
            {               
                if (m_cookiePassportList != null || m_cookieTPSessionShadow != null)
                {
                    // A part that fails validation is reset rather than thrown, so the cookie
                    // carries on with an empty list or shadow.
                    if (m_cookiePassportList!=null && !validateAndExtractPassports(m_cookiePassportList, signingSession))
                    {
                        CAFLog.error("failed to validate CAF cookie passport list - setting empty list", "CAF cookie", this.toString());
                        resetPassportList();                     
                    }
                    
                    if (m_cookieTPSessionShadow != null)
                    {
                        // Without a passport the shadow signature cannot be checked, so the shadow
                        // is dropped.
                        if (passport == null)
                        {   
                            // do not do validation processing for third party session shadow if passport is null
                            CAFLog.error("third party session shadow validation requires non-null passport " +
                                           "- setting empty shadow", "CAF cookie", this.toString());
                            resetTPSession();
                        }
                        else if (!validateAndExtractTPSessionShadow(m_cookieTPSessionShadow, passport, signingSession))
                        {   
                            CAFLog.error("failed to validate CAF cookie third party session shadow - setting empty shadow", "CAF cookie", this.toString());
                            resetTPSession();                        
                        }
                    }       
                }
              // This is set even when the cookie had no parts, so an empty cookie is not checked
              // again.
              m_validated = true;
            }
        }
        catch (Exception e)
        {
            throw new CAFCookieException(e, CAFCookieException.VALIDATE_FAILED);
        }
   }
    
    
    /* 
     * This method updates the passport list part of the cookie.
     * It checks if the passport exists in the list.
     * if exists, it does nothing, otherwise it adds it to the list 
     */ 
    private void updatePassportList(String passport, SigningSession signingSession) throws CAFException                  
    {
        // passport is not null here, because update only calls this with a non-empty passport.
        boolean found = false;
        // if the passport list has not been extracted in the validate, create an empty one.
        if (m_passportList == null)
        {
            m_passportList = new LinkedList(); 
        }
        else
        {
            Iterator i = m_passportList.iterator();
            String listPassport = null;
            // search the list for the new passport.
            while (!found && i.hasNext())
            {
                listPassport = (String) i.next();
                if (passport.equals(listPassport))
                    found = true;
            }
        }

        if (CAFLog.isTracingEnabled)
            CAFLog.trace("CAFCookie.updatePassportList()", 
                    "passport list size", String.valueOf(m_passportList.size()),
                    "found", String.valueOf(found),
                    CAFLog.DEBUG);
        
        // if the new passport does not exits, add it to the list
        if (!found) 
        {   
            // Evicts the head of the list, the oldest entry, before appending, so a new passport
            // always enters at the tail.
            if (m_passportList.size() == CAFCookie.m_MAX_PASSPORT_LIST_SIZE)
            {
                m_passportList.remove(0);
            }
            
            m_passportList.add(passport);
            
            StringBuffer buf = new StringBuffer(CAFCookie.m_LARGE_CAF_COOKIE_SIZE);
            long time = System.currentTimeMillis();
            // Hours since the epoch; for example, 7,200,000 ms gives 2. This becomes the first
            // token that validateAndExtractPassports checks.
            time = (long)(java.lang.Math.floor(time / 3600000));
            
            String strTime=String.valueOf(time);
            buf.append(strTime);
            
            Iterator i = m_passportList.iterator();

            // it will generate a new cookie passport list
            while (i.hasNext())
            {
                // Builds "hours|p1|...|pn", the layout validateAndExtractPassports expects.
                buf.append(CAFCookie.m_ITEM_SEPARATOR);
                passport= (String)i.next();
                buf.append(passport);
            }
            
            String newUnwrapCAFCookie = buf.toString();
            // sign, salt, and wrap
            m_cookiePassportList = CAFProtector.saltedHMACWeb64AndWrap(
                newUnwrapCAFCookie, null, signingSession);

            if (CAFLog.isTracingEnabled)
            {
                CAFLog.trace("updatePassportList() - passport list updated",
                        "passport list", m_cookiePassportList, CAFLog.DEBUG);
                CAFLog.trace("updatePassportList()- passport list updated",
                        "newUnwrapCAFCookie", newUnwrapCAFCookie, CAFLog.DEBUG);
            }
              
            // Set only when a passport was added. Finding it already listed leaves the cookie
            // unchanged.
            m_updated = true;               
            
        }
    }
    
    /* 
     * This method updates the thrid party session shadow part of the cookie.
     * It compares the shadow with the one extracted in validate
     * if they are different, then it will update the cookie
     */ 
    private void updateTPSessionShadow(String passport, SigningSession signingSession, String tpSession) throws CAFException
    {
          
        // A null tpSession keeps the current shadow, and an unchanged one is not rewrapped, so
        // m_updated reflects only real changes.
        if (tpSession != null)
        {
            if (m_tpSessionShadow == null || !tpSession.equals(m_tpSessionShadow))
            {
                if (CAFLog.isTracingEnabled)
                {
                    CAFLog.trace("third party session shadow needs updating",
                            "third party session shadow", m_tpSessionShadow, CAFLog.DEBUG);
                
                }
                // the shadow needs to be updated in the cookie.
                m_tpSessionShadow = tpSession;
                m_cookieTPSessionShadow = CAFProtector.web64AndWrap(
                                              CAFProtector.signAndWrap(m_tpSessionShadow, passport, signingSession));                               
                if (CAFLog.isTracingEnabled)
                {
                    CAFLog.trace("CAF cookie session shadow updated", 
                                    "third party session shadow", m_tpSessionShadow, CAFLog.DEBUG);
                }
                
                m_updated = true;   
                
            }
        }
    }   
 
    /**
     * This method sets the passport and private data to this instance
     * of the object.
     * @param passport the passport to be set in the cookie.
     * @param signingSession signing session of the user.
     * @param tpSession the private data (ThirdPartySession) to be set in the cookie.
     * @return void
     */  
    public void update(String passport, SigningSession signingSession, String tpSession) throws CAFException
    {   
        try
        {           
            if (CAFLog.isTracingEnabled)
                CAFLog.trace("CAFCookie.update()", "passport", passport, CAFLog.DEBUG);
            
            // Validation must come first so the passports already in the cookie are loaded.
            // Otherwise updatePassportList would start from an empty list and the rewritten cookie
            // would lose them.
            if (!m_validated)   
                this.validateAndExtract(passport, signingSession);
            
            // update only applies to valid passport
            if (passport != null && passport.length() >0)
            {   
                // update the passport list.
                updatePassportList(passport, signingSession);
                // update the session shadow.
                updateTPSessionShadow(passport, signingSession, tpSession);             
            }
            // A null or empty passport skips both updates but still marks the cookie valid.
            m_valid = true;
        }
        catch (Exception e)
        {
            throw new CAFCookieException(e, CAFCookieException.UPDATE_FAILED);
        }           
    } 
    
    /**
     * This method returns a boolean to indicate if the instance has been updated.
     * @return boolean 
     */
    public boolean updated()
    {
        return m_updated;
    }
    
    /**
     * This method returns the passport list in the cookie.
     * @return LinkedList containing the passports.
     */
    public List passports()
    {
        // Returns the internal list itself, or null when no valid list was extracted or added.
        return m_passportList;
    }
      
    /**
     * This method returns the thrid party session shadow in the cookie.
     * @return String the third party session shadow.
     */
    public String tpSessionShadow()
    {
        return m_tpSessionShadow;
    }       
    
    /**
     * This method returns the string representation of the cookie value.
     * @return String The CAF cookie string or null if there is no passport list.
     */
    @Override
    public String toString()
    {       
        String res = null;
        // Without a passport list the result is null and any shadow is left out. The "list|shadow"
        // form is what the constructor splits.
        if (m_cookiePassportList != null)
        {
            StringBuffer buf = new StringBuffer(CAFCookie.m_LARGE_CAF_COOKIE_SIZE);
            buf.append(m_cookiePassportList);
            if (m_cookieTPSessionShadow != null)
            {
                buf.append(CAFCookie.m_ITEM_SEPARATOR);
                buf.append(m_cookieTPSessionShadow);
            }
            res = buf.toString();
        }   
        return res;
    }
}
