package com.norbevia.caf.common;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

import com.norbevia.caf.cache.CAFACLCapabilityCache;
import com.norbevia.ccl4j.bibus.CAMCookieFactory;
import com.norbevia.pogo.pdk.BIBusEnvelope;

/**
 * Conversions shared by the firewall: hex, lengths, time stamps, URL and HTML decoding, and the
 * capability check of the user behind a request envelope.
 */
public class CAFUtil {

  private static final byte[] HEX_DIGITS = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

  /**
   * @return the ASCII hex digits (lower case) of the bytes, two per byte
   */
  public static byte[] byteToHex(byte[] bytes) {
    byte[] hex = new byte[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
      hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xf];
    }
    return hex;
  }

  /**
   * @param asciiHex ASCII hex digits in either case, two per byte
   * @return the bytes; a digit that is not hex throws NumberFormatException
   */
  public static byte[] hexToByte(byte[] asciiHex) {
    byte[] bytes = new byte[asciiHex.length / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) ((hexDigit(asciiHex[2 * i]) << 4) | hexDigit(asciiHex[2 * i + 1]));
    }
    return bytes;
  }

  private static int hexDigit(byte b) {
    int d = Character.digit((char) b, 16);
    if (d < 0) {
      throw new NumberFormatException("not a hex digit: " + (char) b);
    }
    return d;
  }

  /**
   * @param asciiHex two ASCII hex digits
   * @return their value
   */
  public static long hexToLong(byte[] asciiHex) {
    return Long.parseLong(new String(asciiHex, StandardCharsets.US_ASCII), 16);
  }

  /**
   * @param dataLenStr eight hex digits, a big-endian length
   * @return the length, or -1 when the string is not eight hex digits
   */
  public static int signatureDataLenStrToInt(String dataLenStr) {
    if (dataLenStr == null || !dataLenStr.matches("[0-9a-fA-F]{8}")) {
      return -1;
    }
    return (int) Long.parseLong(dataLenStr, 16);
  }

  /**
   * @param millis true to add the milliseconds
   * @return the local time, e.g. "2024-01-31 13:45:00.123"
   */
  public static String getTimeStamp(boolean millis) {
    return new SimpleDateFormat(millis ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss").format(new Date());
  }

  /**
   * URL decodes one level: %XX sequences (as UTF-8) and '+'. A '%' not followed by two hex
   * digits is copied as it is.
   * @return true if anything was decoded, then outBuf holds the decoded text
   */
  public static boolean perfURLDecode(char[] in, StringBuffer outBuf) {
    boolean decoded = false;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < in.length; i++) {
      char c = in[i];
      if (c == '%' && i + 2 < in.length && Character.digit(in[i + 1], 16) >= 0 && Character.digit(in[i + 2], 16) >= 0) {
        bytes.write((Character.digit(in[i + 1], 16) << 4) | Character.digit(in[i + 2], 16));
        i += 2;
        decoded = true;
        continue;
      }
      if (bytes.size() > 0) {
        outBuf.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        bytes.reset();
      }
      if (c == '+') {
        c = ' ';
        decoded = true;
      }
      outBuf.append(c);
    }
    outBuf.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    return decoded;
  }

  /**
   * Decodes HTML character references, named (&amp;lt;) and numeric (&amp;#60; &amp;#x3c;).
   * @return true if anything was decoded, then outBuf holds the decoded text
   */
  public static boolean htmlDecode(char[] in, StringBuffer outBuf) {
    String value = new String(in);
    String decoded = StringEscapeUtils.unescapeHtml4(value);
    if (decoded.equals(value)) {
      return false;
    }
    outBuf.append(decoded);
    return true;
  }

  /**
   * @return whether the user whose passport the envelope carries has the capability; false
   *         without a passport or when Content Manager answers with a SOAP fault
   */
  public static boolean getUserCapabilty(BIBusEnvelope env, String capability) throws CAFException {
    String passport = CAMCookieFactory.createCAMCookie(env.checkAuthenticated()).getPassportID();
    if (passport == null) {
      return false;
    }
    return CAFACLCapabilityCache.staticCheckCapability(passport, capability, false);
  }
}
