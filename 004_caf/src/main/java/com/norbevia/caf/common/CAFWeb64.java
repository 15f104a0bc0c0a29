package com.norbevia.caf.common;

import java.util.Base64;

/**
 * Web-safe base64: the URL and file name alphabet without padding, so the output holds only
 * letters, digits, '-' and '_' and can go into URLs, cookies and '|'-separated lists.
 */
public class CAFWeb64 {

  public static byte[] encode(byte[] data) {
    return Base64.getUrlEncoder().withoutPadding().encode(data);
  }

  /**
   * @throws IllegalArgumentException when the data is not web64
   */
  public static byte[] decode(byte[] web64) {
    return Base64.getUrlDecoder().decode(web64);
  }
}
