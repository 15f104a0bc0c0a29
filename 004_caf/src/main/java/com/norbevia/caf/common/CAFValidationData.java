/*
 * Reusable holder for a name, a value and a sign flag. reset clears them and empties
 * m_modifiedEncValue in place when it exists.
 */
package com.norbevia.caf.common;

public class CAFValidationData
{
  public boolean sign                      = false;
  public String name                       = null;
  public String value                      = null;
  private StringBuffer m_modifiedEncValue  = null;

  public void reset()
  {
    sign = false;
    name = null;
    value = null;
    if( m_modifiedEncValue != null )
    {
      m_modifiedEncValue.setLength(0);
    }
  }
}
