/*
 * Contract of the per-passport capability cache that CAFACLCapabilityCache implements and its
 * static methods call through.
 */
package com.norbevia.caf.cache;

import com.norbevia.caf.common.CAFException;

import java.util.HashSet;

public interface ICAFACLCapabilityCache
{
  public void flushCapabilities(String passport) throws CAFException;
  
  public HashSet getCapabilities(String passport) throws CAFException;

  public boolean checkCapability(String passport, String capability) throws CAFException;
}
