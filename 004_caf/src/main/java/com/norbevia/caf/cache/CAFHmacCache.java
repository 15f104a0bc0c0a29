/*
 * Produces and caches signed strings. The data, the optional passport and the optional salt are
 * HMACed by a SigningSession, the HMAC is Web64 encoded, and the result is framed with a prefix
 * and length fields in front of the data. getWrappedHMAC builds the cache key and hands it to
 * getEntry, which reuses a stored string or calls computeEntry, which in turn calls HMACandWeb64.
 * All work goes through one shared instance.
 */
package com.norbevia.caf.cache;

import com.norbevia.accman.jcam.crypto.SigningSession;
import com.norbevia.caf.common.CAFGlobals;
import com.norbevia.caf.common.CAFUtil;
import com.norbevia.caf.common.CAFWeb64;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class CAFHmacCache extends CAFGenericCache
{
  private static CAFHmacCache m_instance = new CAFHmacCache();
  
  public static String getWrappedHMAC(String data, 
                                      String passport, 
                                      byte[] salt,
                                      SigningSession signingSession) throws CAFCacheException
  {
    try
    {
      // The key is the data's length and the data, followed by the passport and the salt when each
      // is present.
      StringBuffer cacheKey = new StringBuffer(data.length() + ":" + data);

      // The length prefix keeps the parts apart: data "ab" with passport "c" gives the key
      // "2:abc", while data "a" with passport "bc" gives "1:abc".
      if( passport != null )
      {
        cacheKey.append(passport);
      }
      if( salt != null )
      {
        // Arrays.toString renders the salt as text such as "[1, 2]", so salts with equal contents
        // give equal keys.
        cacheKey.append(Arrays.toString(salt));
      }

      return m_instance.getEntry(data, passport, salt, signingSession, cacheKey.toString());
    }
    catch(Exception e)
    {
      // Any failure, including a null data string, surfaces as GET_WRAPPED_HMAC_FAILED wrapping
      // the inner exception.
      throw new CAFCacheException(e, CAFCacheException.GET_WRAPPED_HMAC_FAILED);
    }
  }

  private String getEntry(String data, 
                          String passport, 
                          byte[] salt,
                          SigningSession signingSession,
                          String cacheKey) throws CAFCacheException
  {
    String entry = (String)m_instance.get(cacheKey);

    if( entry == null )
    {
      //
      // Cache miss: compute the entry and store it.
      //

      entry = m_instance.computeEntry(data, passport, salt, signingSession);

      put(cacheKey, entry);
    }

    return entry;
  }

  private byte[] HMACandWeb64( String data, 
                               String secret,
                               byte[] salt,
                               SigningSession signingSession) throws CAFCacheException
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(256 + data.length());
      // The HMAC input is the UTF-8 data, then the UTF-8 secret, then the raw salt bytes; the
      // secret and salt are added only when present.
      baos.write(data.getBytes("UTF-8"));

      if( secret != null )
      {
        baos.write(secret.getBytes("UTF-8"));
      }

      if( salt != null )
      {
        baos.write(salt);
      }

      byte[] hmac = null;

      try
      {
        hmac = signingSession.hmac(baos.toByteArray());
      }
      catch(Exception e)
      {
        // A failure from hmac is wrapped as HMAC_FAILED, and the outer catch then wraps it again
        // as HMAC_ADDENTRY_FAILED.
        throw new CAFCacheException(e, CAFCacheException.HMAC_FAILED);
      }

      return CAFWeb64.encode(hmac);
    }
    catch(Exception e)
    {
      throw new CAFCacheException(e, CAFCacheException.HMAC_ADDENTRY_FAILED);
    }
  }

  private String computeEntry(String data, 
                              String passport, 
                              byte[] salt,
                              SigningSession signingSession) throws CAFCacheException
  {
    try
    {
      int strLen = data.length();
      byte[] passportIdHMACWeb64 = HMACandWeb64(data, passport, salt, signingSession);
      // The result is the prefix, the hex of a one-byte HMAC length, the hex of a four-byte
      // big-endian data length, the Web64 HMAC, and then the data. Only the low eight bits of the
      // HMAC length are kept.
      byte[] hmacsLenByte = new byte[1];
      hmacsLenByte[0] = (byte)passportIdHMACWeb64.length;
      byte[] dataLenByte = new byte[4];
      // For example, data of 300 characters gives the bytes 0x00, 0x00, 0x01 and 0x2C. The count
      // is in characters, not UTF-8 bytes.
      dataLenByte[0] = (byte)((strLen >> 24) & 0xff);
      dataLenByte[1] = (byte)((strLen >> 16) & 0xff);
      dataLenByte[2] = (byte)((strLen >> 8) & 0xff);
      dataLenByte[3] = (byte)(strLen & 0xff);

      ByteArrayOutputStream baos = new ByteArrayOutputStream(256 + strLen);
      baos.write(CAFUtil.byteToHex(hmacsLenByte));
      baos.write(CAFUtil.byteToHex(dataLenByte));
      baos.write(passportIdHMACWeb64);

      StringBuffer buf = new StringBuffer(128 + strLen);
      // The prefix records whether a salt went into the HMAC.
      if( salt != null )
      {
        buf.append(CAFGlobals.SIGN_SALTED_PREFIX);
      }
      else
      {
        buf.append(CAFGlobals.SIGN_PREFIX);
      }
      buf.append(baos.toString("UTF-8"));
      // Empty data leaves only the prefix, the length fields (with the data length all zero) and
      // the HMAC.
      if( strLen > 0 )
      {
        buf.append(data);
      }

      return buf.toString();
    }
    catch(Exception e)
    {
      throw new CAFCacheException(e, CAFCacheException.HMAC_ADDENTRY_FAILED);
    }
  }
}
