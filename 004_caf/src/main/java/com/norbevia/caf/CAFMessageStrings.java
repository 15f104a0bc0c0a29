/*
 * Looks up localized message text by id in two resource bundles, cafjMessages first and
 * DispatcherMessages second, and keeps each loaded bundle cached for the life of the process. The
 * single shared instance is reached through get(). getString accepts either a Locale or a string
 * such as "en-us", which parseLocale splits at the first dash. A missing bundle or a missing id is
 * logged and the id itself is returned as the text, and getString relies on that returned id to
 * decide whether to try the second bundle.
 */
package com.norbevia.caf;

import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.logging.CAFLog;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CAFMessageStrings
{
    private static CAFMessageStrings m_instance = new CAFMessageStrings();
    
    private static final String DISP_MESSAGE_FILE = "DispatcherMessages";
    private static final String CAF_MESSAGE_FILE = "cafjMessages";
    
    // bundles are never unloaded
    private static HashMap m_bundles = new HashMap();
    
    private static Object m_mutex = new Object();
    
    public static CAFMessageStrings get() {
        return m_instance;
    }
    
    public String getString(String msgId, Locale locale) throws CAFException
    {
        // A missing id makes getMessage return the id, so a case-insensitive match triggers the
        // fallback. A message whose text equals its own id, ignoring case, also falls through to
        // DispatcherMessages.
        String msg = getMessage(msgId, CAF_MESSAGE_FILE, locale);
        // check dispatcher messages as well
        if (msgId.equalsIgnoreCase(msg))
            msg = getMessage(msgId, DISP_MESSAGE_FILE, locale);
        
        return msg;
    }
    
    public String getString(String msgId, String localeStr) throws CAFException
    {
        return (getString(msgId, parseLocale(localeStr)));
    }
    
    private CAFMessageStrings()
    {
    }
    
    private ResourceBundle getBundle(String msgFile, Locale locale) throws MissingResourceException, CAFException
    {
        String la = locale.getLanguage();
        String co = locale.getCountry();
        // Only the language and the upper-cased country form the key, for example
        // cafjMessages_en_US, so locales that differ only by variant share one cached bundle.
        String key = msgFile + "_" + la + "_" + co.toUpperCase();
        Object rb;
        // The lookup and the insert run under one lock, so two threads cannot both load and store
        // a bundle for the same key.
        synchronized (m_mutex)
        {
        	rb = m_bundles.get(key);
        	if (rb == null)
        	{
        		try {
    				rb = ResourceBundle.getBundle(msgFile, locale);
    			}
        		catch(MissingResourceException e) {
    				CAFLog.error("Missing message file "+msgFile);
    				// The rethrown exception is caught in getMessage, which then falls back to
    				// returning the message id.
    				throw e;
    			}
    			m_bundles.put(key, rb);
        	}
        }
        return (ResourceBundle)rb;
    }
    
    private String getMessage(String msgId, String msgFile, Locale locale) throws CAFException
    {
        String msg;
        try {
	        ResourceBundle rb = getBundle(msgFile, locale);
	        // Formatting with the single argument 0 applies MessageFormat rules: a {0} placeholder
	        // becomes "0" and a doubled single quote collapses, so "it''s" yields "it's".
	        msg = MessageFormat.format(rb.getString(msgId), 0);
	    }
		catch(MissingResourceException e) {
			CAFLog.error("Missing message id "+msgId);
			msg = msgId;
		}
        return msg;
    }
    
    private Locale parseLocale(String localeStr)
    {
        // Only the first dash splits: "zh-Hant-TW" gives language "zh" and country "Hant-TW",
        // while "fr" gives language "fr" and an empty country.
        int dash = localeStr.indexOf('-');
        String la = "";
        String co = "";
        if (dash != -1)
        {
            la = localeStr.substring(0, dash);
            co = localeStr.substring(dash + 1, localeStr.length());
        }
        else
            la = localeStr;
        return new Locale(la, co);
    }
}
