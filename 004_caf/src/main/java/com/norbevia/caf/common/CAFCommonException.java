/*
 * Common-package exception. CAFException gives it base status 1000, so a code n is reported as
 * 1000 plus n.
 */
package com.norbevia.caf.common;

public class CAFCommonException extends CAFException
{
  private static final long serialVersionUID = 0x2A;

  public CAFCommonException(int status)
  {
    super(status);
  }

  public CAFCommonException(Exception cause)
  {
    super(cause);
  }

  public CAFCommonException(Exception cause, int status)
  {
    super(cause, status);
  }
}
