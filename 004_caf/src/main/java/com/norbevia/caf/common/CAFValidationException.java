/*
 * Plain checked exception outside the CAFException status scheme.
 */
package com.norbevia.caf.common;

public class CAFValidationException extends Exception
{
  private static final long serialVersionUID = 0x2A;
}
