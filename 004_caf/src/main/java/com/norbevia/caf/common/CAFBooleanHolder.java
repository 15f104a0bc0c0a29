/*
 * Mutable wrapper whose public value field a callee can set for its caller.
 */
package com.norbevia.caf.common;

public class CAFBooleanHolder {
  public boolean value = false;

  public CAFBooleanHolder(boolean b_value){
    value = b_value;
  }
}
