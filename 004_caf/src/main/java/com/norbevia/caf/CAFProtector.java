package com.norbevia.caf;

import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.caf.cache.CAFHmacCache;
import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.common.CAFGlobals;
import com.norbevia.caf.common.CAFUtil;
import com.norbevia.caf.common.CAFWeb64;
import com.norbevia.caf.config.CAFConfig;
import com.norbevia.caf.logging.CAFLog;
import com.norbevia.pogo.pdk.common.BodyFault;
import com.norbevia.pogo.pdk.common.BodyFaultDetail;
import com.norbevia.pogo.pdk.common.BodyFaultException;
import com.norbevia.pogo.pdk.common.BodyFaultMessage;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * 
 *  Protector is a Singleton class implementing action handler interface 
 */
public class CAFProtector implements CAFIActionHandler
{
    /**
     * Created eagerly when the class loads. initialize() must still run before XSS encoding or
     * checks are used.
     */
    static CAFProtector m_instance = new CAFProtector();
    private static int m_substituteCounter = 0;
    private static final byte[] m_HEX_CHARS = 
    { (byte)'0', (byte)'1', (byte)'2', (byte)'3',
      (byte)'4', (byte)'5', (byte)'6', (byte)'7',
      (byte)'8', (byte)'9', (byte)'a', (byte)'b',
      (byte)'c', (byte)'d', (byte)'e', (byte)'f' }; 
    /**
     * Indexed by char value 0-255. A 1 marks a char configured for encoding.
     */
    public static byte[] m_XSSCharsTable = new byte[256];
    /**
     * Null until initialize() runs. containsXSSChar, getJavascriptConfig and the encoders depend
     * on it.
     */
    public static byte[] m_tpXSSChars = null;
	/**
	*  js string constants
	*/
	private static final String JS_CAF_TP_XSS_CHECKING_USED = 
		"caf_tpXSSCheckingUsed = ";
	private static final String JS_CAF_TP_XSS_CHARS = "caf_tpXSSChars = \"";
    /**
     * increments and returns increment count for error substitution
     * @return int
     */
    private static synchronized int nextCount()
    {
        return ++m_substituteCounter;
    }
    /**
     * initialize the CAFProtector
     * @throws CAFException
     */
    public static void initialize() throws CAFException
    {
        try
        {
            // The configured chars are kept as UTF-8 bytes. They are limited to 256 bytes, the
            // size of the lookup table.
            m_tpXSSChars = CAFConfig.m_tpXSSChars.getBytes("UTF-8");
            if (m_tpXSSChars.length > CAFGlobals.MAX_XSS_LENGTH)
            {
                throw new CAFProtectorException(CAFProtectorException.BAD_INPUT_VALUE);
            }
            // The table is cleared before it is filled, so calling initialize again replaces the
            // old set instead of adding to it.
            for (int i = 0; i < 256; i++)
            {
                m_XSSCharsTable[i] = 0;
            }
            for (int j = 0; j < m_tpXSSChars.length; j++)
            {
                m_XSSCharsTable[m_tpXSSChars[j] & 0xff] = 1;
            }
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new CAFProtectorException(CAFProtectorException.BAD_ENCODING);
        }
    }
    /**
     * get instance of CAFProtector
     * @return instance of CAFProtector
     */
    public static CAFProtector getInstance()
    {
        return m_instance;
    }
    /**
     * do a Web64 encode on a String and wrap it in CAF header
     * @param str - string to Web64 Encode and wrap
     * @return Web64 Encoded and wrapped string
     * @throws CAFException
     */
    public static String web64AndWrap(String str) throws CAFException
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(str.length()+16);
            // Layout: "CAFW", then the four length bytes in hex, then the Web64 data. The length
            // counts the encoded bytes, not the source string. For example, 300 encoded bytes give
            // the bytes 00 00 01 2C.
            baos.write("CAFW".getBytes("UTF-8"));
            byte[] encoded = CAFWeb64.encode(str.getBytes("UTF-8"));
            byte[] dataLenByte = new byte[4];
            int strLen = encoded.length;
            dataLenByte[0] = (byte) ((strLen >> 24) & 0xff);
            dataLenByte[1] = (byte) ((strLen >> 16) & 0xff);
            dataLenByte[2] = (byte) ((strLen >> 8) & 0xff);
            dataLenByte[3] = (byte) (strLen & 0xff);
            baos.write(CAFUtil.byteToHex(dataLenByte));
            baos.write(encoded);
            return(baos.toString("UTF-8"));
        }
        catch(Exception e)
        {
            throw new CAFProtectorException(e, CAFProtectorException.WEB64_AND_WRAP_FAILED);
        }
    }
  
    /**
     * checks if XSS encoded using the S7 method and decodes if necessary
     * @param queryString query string to parse
     * @param outBuf StringBuffer to append query string to
     * @return <code>true</code> if decoded, <code>false</code> if not
     * @throws CAFException
     */
    public static boolean parseAndDecodeS7XSS(String queryString, 
        StringBuffer outBuf) throws CAFException
    {
        try
        {
            return s7DecodeXSSChars(queryString, outBuf);
        }
        catch(Exception e)
        {
            throw new CAFProtectorException(e, CAFProtectorException.PARSE_DECODE_S7_XSS_FAILED);
        }
    }
  
    /**
     * checks if XSS encoded using the optimized method and decodes if necessary
     * @param str String to decode
     * @param outBuf StringBuffer to append StringBuffer to
     * @return <code>true</code> if decoded, <code>false</code> if not
     * @throws CAFException
     */
    public static boolean parseAndDecodeOptimizedXSS(String str, 
        StringBuffer outBuf) throws CAFException
    {
        try
        {
            boolean markerFound = false; 
            int startPos = str.indexOf("XSSSTART");
  
            if(startPos != -1)
            {
                markerFound = true;
                // The buffer is cleared only when a frame is present. With no XSSSTART, outBuf is
                // left untouched and false is returned.
                outBuf.setLength(0);
  	
                // copy stuff in front of the XSS frame
  
                if(startPos > 0)
                {
                    outBuf.append(str.substring(0, startPos));
                }
  
                startPos += "XSSSTART".length();
            }
  
            if (markerFound)
            {
                int i = -1;
                char c;
                int strLen = str.length();
                int endPos = 0;
                byte[] arrByte = new byte[2];
  
                // Inner XSSSTART and XSSEND markers lie between startPos and the matching end, so
                // they are copied into the output as literal text. If no matching end marker is
                // found the loop stops and nothing after that start marker is appended.
                while(endPos != -1 && startPos != -1 && 
                    startPos < strLen && endPos < strLen)
                {
                    endPos = nextEndMarker(str, startPos);
                    if(endPos != -1)
                    {
                        if(endPos > startPos)
                        {
                            for(i=startPos; i<endPos; i++)
                            {
                                c = str.charAt(i);
                                // Reverses optimizedEncodeXSS, which writes each '%' as '*' and
                                // each '*' as "_2a".
                                if(c == '*')
                                {
                                    c = '%';
                                }
                                else if(c == '_' && i + 2 < endPos)
                                {
                                    // hex encoded character
                                    arrByte[0] = (byte)str.charAt(i+1);
                                    arrByte[1] = (byte)str.charAt(i+2);
                                    c = ((char)CAFUtil.hexToByte(arrByte)[0]);
                                    i += 2;
                                }
                                outBuf.append(c);
                            }
                        }
                        endPos += "XSSEND".length();
                        if(endPos < strLen)
                        {
                            startPos = str.indexOf("XSSSTART", endPos);
                            if(startPos == -1)
                            {
                                // remainder string
                                outBuf.append(str.substring(endPos, strLen));
                            }
                            else
                            {
                                // append substring between this end marker
                                // and next start marker
                                if(startPos > endPos)
                                {
                                    outBuf.append(str.substring(endPos, startPos));
                                }
                                startPos += "XSSSTART".length();
                            }
                        }
                    }
                }
            }
            return markerFound;
        }
        catch(Exception e)
        {
            throw new CAFProtectorException(e, CAFProtectorException.PARSE_DECODE_OPTIMIZED_XSS_FAILED);
        }
    }
    /**
     * check whether the query string is <b>any</b> XSS encoding and decodes the
     * string if so
     * @param queryString query string to parse
     * @param outBuf StringBuffer to append query string to
     * @return <code>true</code> if decoded, <code>false</code> if not
     * @throws CAFException
     */
    public static boolean parseAndDecodeXSSChars(
            String queryString, 
            StringBuffer outBuf) throws CAFException
    {
        boolean res = true;
       
        // The S7 form is tried first and only strings starting with "AFDATA" take it. The S7
        // decoder appends without clearing outBuf, while the optimized decoder clears it first.
        res = parseAndDecodeS7XSS(queryString, outBuf);
        if (!res)
        {
            res = parseAndDecodeOptimizedXSS(queryString, outBuf);
        }
        return res;
    }

    /**
     * checks if there is an end marker ahead of start marker by looking
     * for nested markers in from the start position
     * @param str String to check
     * @param pos int, position in string to start check
     * @return int position of next end marker following code
     */
    private static int nextEndMarker(String str, int pos)
    {
        int startPos = -1;
        int endPos = -1;
        int level = 1;
  
        // Walks forward counting nesting: each XSSSTART before the next XSSEND raises the level
        // and each XSSEND lowers it, so the XSSEND that closes the frame opened before pos is
        // returned. Returns -1 when the end markers run out before the level reaches zero.
        while(level > 0)
        {
            startPos = str.indexOf("XSSSTART", pos);
            endPos = str.indexOf("XSSEND", pos);
            if(endPos == -1)
            {
                level = 0;
                pos = -1;
            }
            else
            {
                if(startPos == -1)
                {
                    pos = endPos;
                    if(--level > 0)
                    {
                        pos += "XSSEND".length();
                    }
                }
                else
                {
                    if(startPos < endPos)
                    {
                        level++;
                        pos = startPos + "XSSSTART".length();
                    }
                    else
                    {
                        level--;
                        pos = endPos;
                        if(level > 0)
                        {
                            pos += "XSSEND".length();
                        }
                    }
                }
            }
        }
        return pos;
    }
    
    /**
     * generate a errorid containing a timestamp and a sequential number to allow
     * easy lookup of generated syslog entries to the browser 
     * @return String error id
     */
    public static String generateSecureErrorId()
    {
        StringBuffer logId = new StringBuffer(256);
        logId.append(CAFUtil.getTimeStamp(true));
        logId.append("-#");
        logId.append(nextCount());
       
        // Spaces are replaced so the id is a single token with no blanks.
        return logId.toString().replace(' ','-');
    }
    /**
     * replaces the error with errorid for display on a debug or web page
     * @param str String to check for errors 
     * @param locale Locale
     * @return String containing error id
     * @throws CAFException
     */
    private static  String substituteError(String str, Locale locale) throws CAFException
    {
        String cafmsg = null;
        // With secure errors off, the original text is returned unchanged and nothing is logged.
        if(CAFConfig.m_secureError)
        {
            String logId = generateSecureErrorId();
            logSecureError(logId, str);
            cafmsg = buildSecureErrorMsg(logId, locale);
        }
        else
        {
            cafmsg = str;
        }
       
        return cafmsg;
    }
    /**
     * Sign and wrap a string
     * @param str String to be signed
     * @param passport String Passport Id
     * @param signingSession SigningSession
     * @return String signed and wrapped string
     * @throws CAFException
     */
    public static String signAndWrap(String str, String passport, 
        SigningSession signingSession) throws CAFException
    {
        try
        {
            // A passport is required here, while saltedHMACWeb64AndWrap does no such check.
            if(passport == null || passport.length() == 0)
            {                
                throw new CAFProtectorException(CAFProtectorException.PASSPORT_REQUIRED);
            }
            if(signingSession == null)
            {
                signingSession = CAFFactoryImpl.camFactory.createSigningSession();
            }
  
            // generate HMAC and wrap
            String wrap = CAFHmacCache.getWrappedHMAC(str, passport, null, 
                signingSession);
            // Input starting with '<' gets the wrapped HMAC Web64 encoded and wrapped a second
            // time.
            if (str.startsWith("<"))
            {
                // SOAP data.. Web 64 encode the HMAC
                wrap = web64AndWrap(wrap);
            }
            return wrap;
        }
        catch(Exception e)
        {
            throw new CAFProtectorException(e, CAFProtectorException.SIGN_AND_WRAP_FAILED);
        }
      
    }
    /**
     * sign string with a salted HMAC, Web64 encode and wrap it
     * @param str
     * @param passport
     * @param signingSession
     * @return String
     * @throws CAFException
     */
    public static String saltedHMACWeb64AndWrap(String str, String passport,
        SigningSession signingSession) throws CAFException
    {
        try
        {
            // generate HMAC and wrap
            String wrap = CAFHmacCache.getWrappedHMAC(str, passport, 
                CAFGlobals.CAF_SIGNATURE_SALT, signingSession);
            // Web 64 encode the HMAC
            wrap = web64AndWrap(wrap);
            return wrap;
        }
        catch(Exception e)
        {
            throw new CAFProtectorException(e, CAFProtectorException.HMAC_WEB64_AND_WRAP_FAILED);
        }
    }
    
    /**
     * check if string contains any XSS protected chars 
     * @param str String tocheck for XSS
     * @param invalidChar StringBuffer onto which to append invalid chars for debugging
     * @return <code>true</code> if any invalid XSS chars found, <code>false</code> if not found
     * @throws CAFException
     */
    public static boolean containsXSSChar(String str, StringBuffer invalidChar)
    	throws CAFException
    {
        // Returns on the first configured char found, in configuration order. Only that one char
        // is reported in invalidChar.
        for (int i = 0; i < m_tpXSSChars.length; i++)
        {
            // The byte is widened to int and looked up as a char code.
            if (str.indexOf(m_tpXSSChars[i]) != -1)
            {
                if (invalidChar != null)
                {
                    // report on the invalid char
                    invalidChar.setLength(0);
                    invalidChar.append((char) m_tpXSSChars[i]);
                }
                return true;
            }
        }
        return false;
    }
    /**
     * S7 method of encoding a string for XSS protection 
     * @param str String to encode
     * @param outBuf StringBuffer onto which to append encoded string
     */
    private void s7EncodeXSS(String str, StringBuffer outBuf)
    {
        char[] arrChar = str.toCharArray();
        char c = 0;
        for (int i = 0; i < arrChar.length; i++)
        {
            c = arrChar[i];
		
            // '_' and '%' are always escaped so that a literal '_' is never read as the start of a
            // hex pair when decoding.
            if (c == '_')
            {
                outBuf.append("_5f");
            }
            else if (c == '%')
            {
                outBuf.append("_25");
            }
            // only match characters in first 256 characters of unicode table 
            else if (((c & 0xff00) == 0) && (m_XSSCharsTable[c & 0xff] == 1))
            {
                outBuf.append('_');
                outBuf.append((char) m_HEX_CHARS[(c & 0xf0) >> 4]);
                outBuf.append((char) m_HEX_CHARS[c & 0x0f]);
            }
            else
            {
                outBuf.append(c);
            }
        }
    }
    /**
     * encode url using s7 method of XSS protection 
     * @param url String to encode
     * @return encoded String
     * @throws CAFException
     */
    private String s7EncodeXSSurl(String url) throws CAFException
    {
        try
        {
            // We encode query string only to avoid problems with urls being encoded
            int qsPos = url.indexOf('?') + 1;
            int urlLen = url.length();
            if (qsPos > 0 && qsPos != urlLen)
            {
                StringBuffer buf = new StringBuffer(urlLen * 2);
                // append all before the qs 
                buf.append(url.substring(0, qsPos));
                // append an AFData start flag 
                buf.append("AFDATA");
                // append the encoded qs 
                s7EncodeXSS(url.substring(qsPos), buf);
                url = buf.toString();
            }
            return url;
        }
        catch (Exception e)
        {
            throw new CAFProtectorException(e, CAFProtectorException.S7_ENCODE_XSS_URL_FAILED);
        }
    }
    /**
     * check if obviously XSS Encoded and decode query string 
     * @param queryString Query string to check and decode
     * @param outBuf StringBuffer onto which to append
     * @return <code>true</code> decoded, <code>false</code> not decoded
     * @throws CAFException
     */
    private static boolean s7DecodeXSSChars(String queryString,
    	StringBuffer outBuf) throws CAFException
    {
        try
        {
            boolean res = false;  
            if (queryString.startsWith("AFDATA"))
            {
                String str = queryString.substring("AFDATA".length());
                char c = 0;
                char[] arrChar = str.toCharArray();
                byte[] hex = new byte[2];
                for (int i = 0; i < arrChar.length; i++)
                {
                    c = arrChar[i];
                    // A '_' followed by two chars is read as a hex byte. A '_' in the last two
                    // positions is copied literally.
                    if (c == '_' && i + 2 < arrChar.length)
                    {
                        // hex encoded character
                        hex[0] = (byte) arrChar[i + 1];
                        hex[1] = (byte) arrChar[i + 2];
                        outBuf.append((char) CAFUtil.hexToByte(hex)[0]);
                        i += 2;
                    }
                    else
                    {
                        outBuf.append(c);
                    }
                }
                res = true;
            }
            return res;
        }
        catch (Exception e)
        {
            throw new CAFProtectorException(e, CAFProtectorException.S7_DECODE_XSS_CHARS_FAILED);
        }
    }
    
    /**
     * encode string using optimized XSS protection encoding algorithm 
     * @param queryString String to encode
     * @param outBuf StringBuffer into which to append encoded string
     */
	private static void optimizedEncodeXSS(String queryString, StringBuffer outBuf)
	{
		char[] arrChar = queryString.toCharArray();
		char c = 0;

		final int tempbuflookahead = 16;
		final int tempbuflen = (queryString.length()*2) + (tempbuflookahead);
		char[] tempbuf = new char[tempbuflen];
		int tempbufidx = -1;

		for(int i=0; i<arrChar.length; i++)
		{
			c = arrChar[i];
			// '%', '*' and '_' are always rewritten, whatever the configuration, so the decoder
			// can tell them from encoded data. Configured chars become '_' followed by two
			// lowercase hex digits.
			if (c == '%')
			{
				tempbuf[++tempbufidx]='*';
			}
			else if(c == '*')
			{
				tempbuf[++tempbufidx]='_';
				tempbuf[++tempbufidx]='2';
				tempbuf[++tempbufidx]='a';
			}
			else if (c == '_')
			{
				tempbuf[++tempbufidx]='_';
				tempbuf[++tempbufidx]='5';
				tempbuf[++tempbufidx]='f';
			}
			// only match characters in first 256 characters of unicode table 			
			else if (((c & 0xff00) == 0) && (m_XSSCharsTable[c & 0xff] == 1))
			{
				tempbuf[++tempbufidx]= '_';
				tempbuf[++tempbufidx]= (char) m_HEX_CHARS[(c & 0xf0) >> 4];
				tempbuf[++tempbufidx]= (char) m_HEX_CHARS[c & 0x0f];
			}
			else
			{
				tempbuf[++tempbufidx]=c;
			}

			// If near end of temp buffer, dump contents to output buffer
			if (tempbufidx >= tempbuflen-tempbuflookahead)
			{
				outBuf.append(tempbuf, 0, tempbufidx + 1);
				tempbufidx = -1;
			}
		}

		// Empty tempbuf after loop end
		if(tempbufidx >= 0)
		{
			outBuf.append(tempbuf, 0, tempbufidx + 1);
		}
	}
  
  /**
   * encode a string using the optimized XSS protection encodeing algorithm
   * @param str String to encode
   * @return encoded String
   * @throws CAFException
   */
  public static String wrapAndXSSEncode(String str) throws CAFException
  {
    try
    {
      StringBuffer xssBuf = new StringBuffer(4096);
      xssBuf.setLength(0);
      xssBuf.append("XSSSTART");
      optimizedEncodeXSS(str, xssBuf);
      xssBuf.append("XSSEND");
      return xssBuf.toString();
    }
    catch(Exception e)
    {
      throw new CAFProtectorException(e, CAFProtectorException.WRAP_AND_XSS_ENCODE_FAILED);
    }
  }
  /**
   * get javascript configuration parameters block 
   * @return javascript configuration parameters 
   */
  public static String getJavascriptConfig()
  {
    StringBuffer out = new StringBuffer(1024);

    out.append("\n");

    out.append(JS_CAF_TP_XSS_CHECKING_USED)
	   .append(CAFConfig.m_tpXSSCheckingUsed).append(";\n");

    out.append(JS_CAF_TP_XSS_CHARS);
    for (int i = 0; i < m_tpXSSChars.length; i++)
    {
      // Quotes and backslashes are escaped so the emitted JavaScript string literal stays closed.
      // Configured chars <" give caf_tpXSSChars = "<\"";
      if (m_tpXSSChars[i] == '\"')
      {
        out.append("\\\"");
      }
      else if (m_tpXSSChars[i] == '\\')
      {
        out.append("\\\\");
      }
      else
      {
        out.append((char) m_tpXSSChars[i]);
      }
    }
    out.append("\";\n");
    return out.toString();
  }
  /**
   * get a context id for a given component and a given passport
   * @param component String component for which to issue a contextid
   * @param passport String passport that this context id is for
   * @param signingSession SigningSession
   * @return context id
   * @throws CAFException
   */
  public static String getContextId(String component, String passport, 
      SigningSession signingSession) throws CAFException
  {
    try
    {
      String contextId = null;

      if (CAFLog.isTracingEnabled)
      {
        // The passport value is masked in the trace.
        CAFLog.trace("getContextId()", "passport", "******", 
            CAFLog.INFO, "protector");
      }
      if(passport == null || passport.length() == 0)
      {                
        throw new CAFProtectorException(CAFProtectorException.PASSPORT_REQUIRED);
      }
      if (component == null)
      {
        throw new CAFProtectorException(CAFProtectorException.COMPONENT_REQUIRED);
      }
      if(signingSession == null)
      {
        signingSession = CAFFactoryImpl.camFactory.createSigningSession();
      }      
      
      // Only these component names get a context id. Any other name returns "" instead of
      // throwing.
      if (!component.equals("es") &&
          !component.equals("ans") &&
          !component.equals("qs") &&
          !component.equals("rs") &&
          !component.equals("pc") &&
          !component.equals("ps") &&
          !component.equals("rv") &&
          !component.equals("pp") &&
          !component.equals("cmm") &&
          !component.equals("icd") &&
          !component.equals("viz") &&
          !component.equals("aa"))
      {
        contextId = "";
        if (CAFLog.isTracingEnabled)
        {
          CAFLog.trace("getContextId() failed - failure on capability check", 
              "component", component, 
              "passport", "******", 
              CAFLog.TOP, "protector");
        }
      }
      else 
      {
        // ContextId is composed of the current hour plus component 
        // ; the contextID is valid for components for one hour
        // Current hour is calculated by taking current time in ms 
        // (System.currentTimeMillis()) and doing integral division by 3600000 ms 
        // (i.e. by 1 hour in ms).
        StringBuffer contextIdBuf = new StringBuffer();
        long time = System.currentTimeMillis();
        // Integer division already truncates, so this is the hour count since the epoch. For
        // example, 7,200,000 ms gives 2 and the id "2|rs". Ids for the same component and passport
        // match only within the same clock hour.
        time = (long) Math.floor(time / 3600000L);   
        contextIdBuf.append(String.valueOf(time));
        contextIdBuf.append("|");
        contextIdBuf.append(component);

        // sign the context id with a salted HMAC
        contextId = saltedHMACWeb64AndWrap(contextIdBuf.toString(), passport, 
            signingSession);
      }
        
      return contextId;
    }
    catch (Exception e)
    {
      throw new CAFProtectorException(e, CAFProtectorException.GET_CONTEXT_ID_FAILED);
    }        
  }
  /**
   * check if the url contains an unsafe URL format 
   * @param url String to check 
   * @return result of the safe URL check in CAFLibrary
   * @throws CAFException
   */
  public static boolean isSafeURL(String url) throws CAFException
  {
    boolean res = false;
    try
    {
      if (url == null)
      {
    	  throw new CAFProtectorException(CAFProtectorException.INVALID_PARAMETER);
      }

      res = CAFLibrary.isSafeURL(url);

    }
    catch (Exception e)
    {
       throw new CAFProtectorException(e, CAFProtectorException.IS_SAFE_URL_FAILED);
    }
    return res;
  }
  /**
   * execute the list of actions on supplied string 
   * @param str String to perform actions on
   * @param actions Vector containing actions
   * @param values Vector containing values
   * @param ahd CAFActionHandlerData
   * @return String
   * @throws CAFException
   */
  @Override
  public String doActions(String str, Vector actions, Vector values, CAFActionHandlerData ahd) throws CAFException
  {
    try
    {
      int actionsLen = actions.size();
      String action = null;
      String value = null;
      boolean optionalUnwrap = false;
      boolean forceXSSEncoding = false;
      
      if(ahd == null)
      {
        ahd = new CAFActionHandlerData(null, null);
      }
      ahd.actions = actions;
      ahd.values = values;

      boolean removeActionValue = false; 

      //Process universal setting actions
      for (int i = 0; i < actionsLen;)
      {
        removeActionValue = false;
        action = (String)actions.get(i);
        value = (String)values.get(i);
        
        if(action.equals("setpassportid"))
        {
          ahd.passport = value;
          removeActionValue = true; 
        }
        else if(action.equals("setcomponent"))
        {
          ahd.component = value;
          removeActionValue = true; 
        }
        else if(action.equals("setlocale"))
        {
          String locStr1 = value;
          String locStr2 = null;

          // A two letter value is used as both language and country, so "en" gives
          // Locale("en","en"). A five char value takes chars 0-1 and 3-4, so "en_US" gives
          // Locale("en","US"). Any other length only logs an error, and the locale is left
          // unchanged.
          if(locStr1.length() == 2)
          {
            locStr2 = locStr1;
          }
          else if(locStr1.length() == 5)
          {
            locStr2 = locStr1.substring(3);
            locStr1 = locStr1.substring(0, 2);
            CAFLog.trace("setlocale", 
                "first", locStr1, 
                "second", locStr2, 
                CAFLog.DEBUG, "protector");
          }
          else
          {
            CAFLog.error("Unknown or invalid locale value in setlocale action",
                "locale", locStr1);
          }
          if(locStr2 != null)
          {
            ahd.locale = new Locale(locStr1, locStr2);
          }
          removeActionValue = true; 
        }
        else if (action.equals("setflag") && value.equals("optionalunwrap"))
        {
          optionalUnwrap = true;
          // Leave action and value as unwrap is done conditionally
        }
        else if (CAFConfig.m_tpXSSCheckingUsed && action.equals("encoding") 
        		&& value.equals("xss"))
        {
          forceXSSEncoding = true;
          // Leave action and value in the list
        }
      
        if (removeActionValue)
        {
        	actions.remove(i);
        	values.remove(i);
            actionsLen--;
        }
        else
        {
        	i++;
        }
      }
      
      actionsLen = actions.size();
      // Process actions from the last to the first
      for (int i = actionsLen - 1; i >= 0; i--)
      {
        action = (String)actions.get(i);
        value = (String)values.get(i);

        if (CAFConfig.m_tpXSSCheckingUsed)
        {
          if(action.equals("context") && value.equals("getdata"))
          {
    		// Do contextid encoding if forced, if the string contains protected xss chars or is already encoded (contains %)
    		str = str.indexOf("%") == -1 && !containsXSSChar(str, null) && !forceXSSEncoding ? str : wrapAndXSSEncode(str);
          }
          else if(action.equals("type") && value.equals("s7url"))
          {
            str = s7EncodeXSSurl(str);
          }
          else if(action.equals("decode") && value.equals("xss"))
          {
            StringBuffer modifiedStr = new StringBuffer(str.length());
            if(str.regionMatches(true, 0, "AFDATA", 0, "AFDATA".length()))
            {
              StringBuffer buf = new StringBuffer(str.length());
              if (s7DecodeXSSChars(str, buf))
              {
                str = buf.toString();
              }
            }
            else if(parseAndDecodeXSSChars(str,modifiedStr))
            {
              str = modifiedStr.toString();
            }
          }
        
        }
        if(action.equals("get"))
        {
          if(value.equals("jsconfig"))
          {
            str = getJavascriptConfig();
          }
          else if(value.equals("contextid"))
          {
            if(ahd.signingSession == null)
            {
              ahd.signingSession = CAFFactoryImpl.camFactory.createSigningSession();
            }
            if(ahd.passport == null)
            {                
              throw new CAFProtectorException(CAFProtectorException.PASSPORT_REQUIRED);
            }
            str = getContextId(ahd.component, ahd.passport, ahd.signingSession);
          }
          else if(value.equals("configsignedreporturls"))
          {
            str = String.valueOf(CAFConfig.m_signedReportUrls);
          }
          else if(value.equals("extendedcontextid"))
          {
            str = String.valueOf(CAFConfig.m_extendedContextId);
          }
        }
        else if(action.equals("encrypt"))
        {
          CAFLog.error("CAF encrypt functionality deprecated - please report this error to the CAF team");
        }
        else if(action.equals("decrypt"))
        {
          CAFLog.error("CAF decrypt functionality deprecated - please report this error to the CAF team");
        }
        else if(action.equals("substitute") && value.equals("error"))
        {
          str = substituteError(str, ahd.locale);
        }
        else if(action.equals("sign"))
        {
          // When validation is disabled, every sign action leaves the string unchanged.
          if(CAFConfig.m_validationEnabled)
          {
            if(value.equals("unwrap"))
            {
              // With optionalunwrap set, only strings that start with "CA" are unwrapped. An empty
              // string is never unwrapped.
              if((!optionalUnwrap || str.startsWith("CAFS".substring(0,2)))
                  && str.length() > 0)
              {
                str = CAFValidator.unwrapSignature(str, null);
              }
            }
            else if(value.equals("cpstarget"))
            {
                if (CAFLog.isTracingEnabled)
                {
                  CAFLog.trace("doActions() - cpstarget signing is deprecated and disabled", 
                      CAFLog.DEBUG, "protector");        
                }
            }
            else
            {
              boolean reportURL = value.equals("reporturl"); 
              // process the rest only if not reporturl or if config string allows
              if(!reportURL || (CAFConfig.m_signedReportUrls && reportURL) )
              {
                if(ahd.signingSession == null)
                {
                  ahd.signingSession = CAFFactoryImpl.camFactory.createSigningSession();
                }
                if(ahd.passport == null)
                {                
                  throw new CAFProtectorException(CAFProtectorException.PASSPORT_REQUIRED);
                }
                str = signAndWrap(str, ahd.passport, ahd.signingSession);
              }
            }              
          }  
        }      
        else if(action.equals("issafeurl"))
        {
          str = isSafeURL(str) ? "true" : "false";
        } 
        else if(action.equals("checkurlhostdomain"))
        {
          str = CAFValidator.checkURLHostDomain(str) ? "true" : 
              "false";
        }
      }        
    }
    catch(Exception e)
    {
      // Any failure, including a CAFException from a nested call, is rethrown wrapped with code
      // 12.
      throw new CAFProtectorException(e, CAFProtectorException.DO_ACTIONS_FAILED);
    }
    return str;
  }
  /**
   * execute the list of actions on the supplied string 
   * @param str String to perform actions
   * @param actionValues String containing actions
   * @param ahd CAFActionHandlerData
   * @return String
   * @throws CAFException
   */
  public String doActions(String str, String actionValues, CAFActionHandlerData ahd) throws CAFException
  {
    String res;
    Vector actions = new Vector();
    Vector values = new Vector();
    if (CAFLog.isTracingEnabled)
    {
      CAFLog.trace("doActions()", "actionValues", actionValues, 
                   "input str", str, 
                   CAFLog.DEBUG, "protector");
    }
    // Actions are parsed into parallel vectors, so actions[i] goes with values[i].
    CAFTagBlock.parseActions(actionValues, 0, actionValues.length(), 
        actions, values, null);
    res = doActions(str, actions, values, ahd);
    if (CAFLog.isTracingEnabled)
    {
      CAFLog.trace("doActions()", "output str", res,
                   CAFLog.DEBUG, "protector");
    }
    return res;
  }

  /**
   * Builds the secure error message using the given Locale
   * @param logId
   * @param locale
   * @return String
   * @throws CAFException
   */
  public static String buildSecureErrorMsg(String logId, Locale locale) 
    	throws CAFException
  {
    Locale loc = null;
    // A null locale falls back to English with a warning. The result is the localized text
    // followed directly by the id.
    if (locale == null)
    {
      CAFLog.warn("Received null locale when creating the secure error page");
      loc = new Locale("en", "us") ;
    }
    else
    {
      loc = locale;
    }
    String errPage = CAFMessageStrings.get().getString("CAF_SECURELOG_MSG", loc);
    errPage += logId;
    return errPage;
  }
  /**
   * logSecureError
   * @param logId
   * @param message
   * @throws CAFException
   */
  public static void logSecureError(String logId, String message) 
    	throws CAFException
  {
    StringBuffer msg = new StringBuffer();
    msg.append("SecureErrorId: ");
    msg.append(logId);
    // The id and the original text are separated by CRLF within one error entry.
    msg.append("\r\nOriginal Error: ");
    msg.append(message);
    CAFLog.error(msg.toString());
  }
  
  /**
   * This function does the actual error substitution and
   * logs an error if it is an unexpected error.  It allows
   * the spoof fix to be configurable.
   * @param fault
   * @param locale
   * @param userHasDetailErrorCapability
   * @param defect251099
   * @throws CAFException
   */
  public static void doSecureError(BodyFault fault, Locale locale, 
      boolean userHasDetailErrorCapability, boolean defect251099)
    throws CAFException
  {
    try
    {
      final String CAF_ERROR_CODE = "caf";
      // take the first fault exception and its error code - if it is one
      // that should be displayed to the user then keep the code, otherwise
      // replace it; the messages are logged as an error
      BodyFaultDetail faultDetail = fault.getDetail();
      List<BodyFaultException> _bodyFaultExceptions = faultDetail.getExceptions();
      Iterator<BodyFaultException> it = _bodyFaultExceptions.iterator();
   
      /* Now alter the messages of the first exception */
      if (it.hasNext())
      {
   	    BodyFaultException _bodyFaultException = it.next();
   	    String errorCode = _bodyFaultException.getErrorCode();

   	    // The code "caf", compared ignoring case, marks a fault that is returned untouched.
   	    if(errorCode != null && CAF_ERROR_CODE.equalsIgnoreCase(errorCode))
   	    {
   	      // dispatcher has already handled this exception
   	      // don't handle is here
   	      return;
   	    }
   	    else
   	    {
   	      // The error code is replaced before the messages are checked. An exception with no
   	      // messages therefore keeps only this change, and gets no log entry or id.
   	      if(!keepErrorCode(errorCode))
          {
          _bodyFaultException.setErrorCode(CAF_ERROR_CODE);
          }
   	    }
	      
 		 // get the messages array for this exception
 		 List<BodyFaultMessage> _bodyFaultMessages = _bodyFaultException.getMessages();
	      
 		 String sSecureLogId = generateSecureErrorId();
 		 StringBuffer sMessages = new StringBuffer();
 		 String sFirstMessage = null;

 		 if(_bodyFaultMessages.size() > 0)
 		 {
 		    // iterate through the messages and get the message strings
 		    // and store them in a buffer to write out to the log
 		    // the strings can be multiline and this looks ok when logged
 		    // so we'll keep this info

 		    Iterator<BodyFaultMessage> i = _bodyFaultMessages.iterator() ;
 		    while ( i.hasNext() )
 		    {
 		      BodyFaultMessage _bodyFaultMessage = i.next() ;
 		      String messageString = _bodyFaultMessage.getMessageString();
 		      // Null and empty messages are skipped. The rest are joined with CRLF for the log,
 		      // and the first of them is kept for display.
 		      if(messageString != null && messageString.length() != 0)
 		      {
 		    	    if (sFirstMessage == null)
 		    	    {
 		    	      sFirstMessage = messageString;

 		    	    }
 		    	    else
 		    	    {
 		    	      sMessages.append("\r\n");
 		    	    }
 		    	    sMessages.append(messageString);
 		      }
 		    }
 		    // remove all messages; a single message is added back below
 		    _bodyFaultException.clearMessages();

 		    // log the secure error
 		    logSecureError(sSecureLogId, sMessages.toString());

 		    // add a message back into the buffer,
 		    // we have to do it even when the spoof fix isn't being
 		    // used as we deleted all of them already
 		    BodyFaultMessage originalMessage = _bodyFaultException.createAndAddMessage();

 		    // build the secure log id
 		    String cafmsgtext = buildSecureErrorMsg(sSecureLogId, locale);

 		    BodyFaultMessage cafMessage = null;
 		    boolean displayingCAFMessage = true;
 		 
 		    // Display rule: when defect251099 is set, admins see only the CAF message if
 		    // m_spoofFixEnabled is 2. Other users see only the CAF message if it is 1 or 2. In
 		    // every other case the first original message is shown, followed by the CAF message.
 		    // If all messages were empty, the added message gets no text in those branches.
 		    if (userHasDetailErrorCapability) // admin user
 		    {
 		      if (defect251099)
 		      {
 		    	  if (CAFConfig.m_spoofFixEnabled == 2)
 		    	  {
 		    	        // Show only CAF error to admin
 		   	            if(cafmsgtext != null)
 		   	            {   	              
 		   	              originalMessage.setMessageString(cafmsgtext); 		   	              
 		   	            }
 		    	  }
 		    	  else
 		    	  {
 		    		  if (sFirstMessage != null) 
 		    		  {
 		    		        originalMessage.setMessageString(sFirstMessage);
 		    		        displayingCAFMessage = false;
 		    		  }
 		    	  }
 		      }
 		      else
 		      {
 		        if (sFirstMessage != null)
 		        {
 		          originalMessage.setMessageString(sFirstMessage);
	              displayingCAFMessage = false;
 		        }
 		      }
 		    }
 		    else // non admin user
 		    {
 		      if (defect251099)
 		      {
 		        if (CAFConfig.m_spoofFixEnabled == 1 || CAFConfig.m_spoofFixEnabled == 2)
 		        {
 		          // display only of CAF error message to non admin user
 		          if(cafmsgtext != null)
 		          {
 		            originalMessage.setMessageString(cafmsgtext);
 		          }
 		        }
 		        else
 		        {
 		          if (sFirstMessage != null)
 		          {
 		            originalMessage.setMessageString(sFirstMessage);
 		            displayingCAFMessage = false;
 		          }
 		        }
 		      }
 		      else
 		      {
 		        if (sFirstMessage != null)
 		        {
 		          originalMessage.setMessageString(sFirstMessage);
 		          displayingCAFMessage = false;
 		        }
 		      }
 		    }
 	            
 		    // add the secure error message after the original message
 		    if(!displayingCAFMessage)
 		    {
 		      cafMessage = _bodyFaultException.createAndAddMessage();
 		      if(cafmsgtext != null)
 		      {
 		        cafMessage.setMessageString(cafmsgtext);
 		      }
 		    }
	      
 		 }// end (_bodyFaultMessages.size() > 0)
   	  }
    }
    catch(Exception e)
    {
      throw new CAFProtectorException(e, CAFProtectorException.SECURE_LOG_FAILED);
    }
  } //end doSecureError

  /**
   * This is a white list of errors that don't get secure error IDs.
   * @param errorCode
   * @return  true if we keep this error code, otherwise false
   */
  private static  boolean keepErrorCode(String errorCode)
  {
    String[] errorCodesToKeep = {"2107",
                                 "cmDuplicateName",
                                 "cmNoRead",
                                 "cmNoPermission",
                                 "cmBadName",
                                 "cmDuplicateObject",
                                 "cmNoDelChild",
                                 "cmArchiveExists",
                                 "cmArchiveOverwriteError",
                                 "cmArchiveCreateError",
                                 "cmObjectNotFound",
                                 "cmNoSetPolicy",
                                 "cmNoWrite",
                                 "cmArchiveNotExist",
                                 "cmArchiveDeleteFailed",
                                 "cmArchiveEncrypted",
                                 "cmNoCredentiaExists",
                                 "cmDuplicateAdd",
                                 "cmNoCredentialAccessDataSource",
                                 "cmExpectedArchiveEncryptPassword",
                                 "cmBadNameQuotes",
                                 "cmDeploymentArchiveInUse",
                                 "cmArchiveBad",
                                 "cmBadDeleteUnarchivedObjects",
                                 "cmNameConflict"
                                 };
    // Matching ignores case. A null code is never kept, so it is replaced with "caf".
    if (errorCode == null)
      return false;

    for(String errCode : errorCodesToKeep
        )
    {
      if(errorCode.equalsIgnoreCase(errCode))
      return true;
    }
	return false;
  }

}
