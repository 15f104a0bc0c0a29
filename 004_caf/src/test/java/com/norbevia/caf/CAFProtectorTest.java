/*
 * Tests how CAFProtector decodes XSS-framed and AFDATA values, and how CAFTagBlock splits text
 * that holds tags. One test changes the shared static CAFConfig.m_tpXSSChars, then restores it and
 * reinitializes.
 */
package com.norbevia.caf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.config.CAFConfig;

public class CAFProtectorTest {

  private static String decode(String value) throws CAFException {
    StringBuffer out = new StringBuffer();
    // A false result means nothing was decoded, so the helper gives null and undecoded input fails
    // the equality check.
    return CAFProtector.parseAndDecodeXSSChars(value, out) ? out.toString() : null;
  }

  @Test
  public void decodesXSSFramedAndAFDATAValues() throws CAFException {
    // Per the expected value, "*" decodes to "%" and "_2f" to "/", while "&x=1" outside the frame
    // stays unchanged.
    assertEquals("q=<b>100%</b>&x=1", decode("q=XSSSTART<b>100*<_2fb>XSSEND&x=1"));
    assertEquals("<script>", decode("AFDATA_3cscript_3e"));
    assertFalse(CAFProtector.parseAndDecodeXSSChars("q=plain", new StringBuffer()));
  }

  @Test(expected = CAFException.class)
  public void rejectsMalformedAFDATAValue() throws CAFException {
    decode("AFDATA_zzscript");
  }

  @Test
  public void nonAsciiXSSCharsInitialize() throws CAFException {
    String chars = CAFConfig.m_tpXSSChars;
    CAFConfig.m_tpXSSChars = "<é>";
    try {
      CAFProtector.initialize();
      assertEquals(1, CAFProtector.m_XSSCharsTable['<']);
    } finally {
      CAFConfig.m_tpXSSChars = chars;
      CAFProtector.initialize();
    }
  }

  @Test
  public void tagPrefixInTextIsNoTag() throws CAFException {
    String s = "see __cafe menu __cafstart_enc_html__text__cafend__";
    CAFTagBlock block = new CAFTagBlock(s, null, null);
    assertEquals(s.length(), block.parse(s, 0, s.length(), new CAFParseContext()));
    assertEquals(2, block.m_childBlocks.size());
  }

  @Test
  public void nestedFramesStayLiteral() throws CAFException {
    // Only the outer frame is stripped; the inner markers stay as text.
    assertEquals("aXSSSTARTbXSSENDc", decode("XSSSTARTaXSSSTARTbXSSENDcXSSEND"));
  }
}
