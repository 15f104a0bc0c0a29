/*
 * Contract for asking whether a passport holds a permission on a resource.
 */
package com.norbevia.caf.cache;

import com.norbevia.caf.common.CAFException;

public interface ICAFACLPermissionCache
{
  public boolean checkPermission(String passport, String permission, String resource) throws CAFException;
}
