package com.norbevia.caf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.norbevia.caf.common.CAFException;

public class CAFProtectorTest {

  private static String decode(String value) throws CAFException {
    StringBuffer out = new StringBuffer();
    return CAFProtector.parseAndDecodeXSSChars(value, out) ? out.toString() : null;
  }

  @Test
  public void decodesXSSFramedAndAFDATAValues() throws CAFException {
    assertEquals("q=<b>100%</b>&x=1", decode("q=XSSSTART<b>100*<_2fb>XSSEND&x=1"));
    assertEquals("<script>", decode("AFDATA_3cscript_3e"));
    assertFalse(CAFProtector.parseAndDecodeXSSChars("q=plain", new StringBuffer()));
  }

  @Test(expected = CAFException.class)
  public void rejectsMalformedAFDATAValue() throws CAFException {
    decode("AFDATA_zzscript");
  }

  @Test
  public void nestedFramesStayLiteral() throws CAFException {
    assertEquals("aXSSSTARTbXSSENDc", decode("XSSSTARTaXSSSTARTbXSSENDcXSSEND"));
  }
}
