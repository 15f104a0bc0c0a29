/*
 * Thin key-value cache over a SoftHashMap. The capability and HMAC caches treat a null from get as
 * a miss and refill the entry with put.
 */
package com.norbevia.caf.cache;

import com.norbevia.caf.ext.SoftHashMap;

public class CAFGenericCache
{
  private SoftHashMap m_cache = null;

  CAFGenericCache()
  {
    m_cache = new SoftHashMap();    
  }

  CAFGenericCache(int lruSize)
  {
    m_cache = new SoftHashMap(lruSize);
  }

  public Object get(Object key)
  {
    return m_cache.get(key);
  }

  public void put(Object key, Object value)
  {
    m_cache.put(key, value);
  }
}
