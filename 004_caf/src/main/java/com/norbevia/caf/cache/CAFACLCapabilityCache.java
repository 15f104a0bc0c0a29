/*
 * Caches each passport's set of user capabilities, fetched from the content manager, and answers
 * whether a passport holds a given capability. The static methods work through one shared
 * instance. On a miss, checkCapability and getCapabilities call addEntry, which runs a
 * userCapabilities query carrying a CAM element from CAFCMCache and stores the result under the
 * passport. flushCapabilities stores null for a passport so that the next lookup queries again.
 * The static wrappers can turn a SOAP fault at the root of the exception chain into a false or
 * null result instead of an exception.
 */
package com.norbevia.caf.cache;

import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.logging.CAFLog;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class CAFACLCapabilityCache extends CAFCMCache implements ICAFACLCapabilityCache
{
  /**
   * When false, staticCheckCapability answers true for every capability without touching the cache
   * or the content manager.
   */
  public static boolean m_checkCapabilities = true;

  private static ICAFACLCapabilityCache m_instance = new CAFACLCapabilityCache();

  /**
   * Returns false instead of throwing only when the root cause is a SoapFaultException and
   * throwOnSOAPFault is false. checkCapability wraps addEntry's exception again, so the chain is
   * ACL_CHECK_CAPABILITIES_CACHE_FAIL, then ADD_CAP_CACHE_ENTRY_FAILED, then the fault.
   * getRootCause walks past both CAF layers to reach the fault. A null passport yields a CAF chain
   * with no outside cause, so it is always rethrown.
   */
  public static boolean staticCheckCapability(String passport, String capability, boolean throwOnSOAPFault) throws CAFException
  {
    try
    {
      boolean res = true;

      if( m_checkCapabilities )
        res = m_instance.checkCapability(passport, capability);

      return res;
    }
    catch(CAFException e)
    {
      Exception cause = e.getRootCause();

      if( (cause != null) && (cause instanceof com.norbevia.pogo.bibus.SoapFaultException) && (throwOnSOAPFault == false) )
      {
        return false;
      }
      else
      {
        throw e;
      }
    }
  }

  public static void staticFlushCapabilities(String passport) throws CAFException
  {
    m_instance.flushCapabilities(passport);
  }

  /**
   * Same SOAP fault rule as staticCheckCapability, but the quiet result is null. getCapabilities
   * does not wrap, so the fault sits one layer down.
   */
  public static HashSet staticGetCapabilities(String passport, boolean throwOnSOAPFault) throws CAFException
  {
    try
    {
      return m_instance.getCapabilities(passport);
    }
    catch(CAFException e)
    {
      Exception cause = e.getRootCause();

      if( (cause != null) && (cause instanceof com.norbevia.pogo.bibus.SoapFaultException) && (throwOnSOAPFault == false) )
      {
        return null;
      }
      else
      {
        throw e;
      }
    }
  }

  public void flushCapabilities(String passport) throws CAFException
  {
    if( passport != null )
    {
      super.put(passport, null);

      if( CAFLog.isTracingEnabled )
      {
        // the passport is a session credential and is not written to the log
        CAFLog.trace("cached capabilities flushed", "passport", "***", CAFLog.DEBUG);
      }
    }
  }

  public HashSet getCapabilities(String passport) throws CAFException
  {
    if(passport == null)
    {
      throw new CAFCacheException(CAFCacheException.PASSPORT_REQ_FOR_CAPABILITY_CHECK);
    }

    HashSet capabilities = (HashSet)get(passport);

    if(capabilities == null)
    {
      capabilities = addEntry(passport);
    }

    // Callers get a copy, so they cannot change the cached set. A null from addEntry (no response)
    // passes through uncached, so the next call queries again.
    if(capabilities != null) {
      capabilities = (HashSet)capabilities.clone();
    }

    if( CAFLog.isTracingEnabled )
    {
      CAFLog.trace("get capabilities",
                   "capabilities", (capabilities == null) ? null : capabilities.toString(),
                   "passport", "***",
                   CAFLog.DEBUG);
    }

    return capabilities;
  }

  public boolean checkCapability(String passport, String capability) throws CAFException
  {
    try
    {
      if( CAFLog.isTracingEnabled )
      {
        CAFLog.trace("check capability", "capability", capability, CAFLog.DEBUG);
      }

      if(passport == null)
      {
        throw new CAFCacheException(CAFCacheException.PASSPORT_REQ_FOR_CAPABILITY_CHECK);
      }

      boolean res = false;
      HashSet entry = (HashSet)get(passport);

      // An empty cached set is a valid answer: it yields false without another query.
      if(entry == null)
      {
        entry = addEntry(passport);
      }

      if(entry != null)
      {
        res = entry.contains(capability);
      }

      return res;
    }
    catch(Exception e)
    {
      throw new CAFCacheException(e, CAFCacheException.ACL_CHECK_CAPABILITIES_CACHE_FAIL);
    }
  }

  private HashSet addEntry(String passport) throws CAFException
  {
    HashSet entry = null;

    try
    {
      ContentManagerQueryCommand cmd = new ContentManagerQueryCommand("~~");            
      cmd.addQueryPropertyName("userCapabilities");

      Element cam = super.getCAMElement(passport);
      cmd.addCAMElement(cam);

      cmd.execute();

      if( cmd.isResponseReceived() )
      {
        entry = new HashSet();

        Element result = cmd.getQueryResponseElement();

        // Every item under any value element in the response becomes one capability name. A
        // response with none is still cached, as an empty set.
        List items = result.selectNodes(".//value/item");

        if( items.size() > 0 )
        {
          Iterator it = items.iterator();

          while(it.hasNext())
          {
            Element e = (Element)it.next();
            entry.add(e.getText());
          }
        }
        else
        {
          CAFLog.trace("no capabilities exist for user", CAFLog.DEBUG);
        }
        
        super.put(passport, entry);

        if( CAFLog.isTracingEnabled )
        {
          CAFLog.trace("capabilities cached", 
                       "passport", "***",
                       "capabilities", entry.toString(),
                       CAFLog.DEBUG);
        }
      }
      else
      {
        CAFLog.error("did not receive response from CM ACL check");
      }

      return entry;
    }
    catch(Exception e)
    {
      if( e instanceof com.norbevia.pogo.bibus.SoapFaultException )
      {
        CAFLog.warn("received SOAP fault during capability check",
                    "details", ((com.norbevia.pogo.bibus.SoapFaultException)e).getDetail());
      }
      throw new CAFCacheException(e, CAFCacheException.ADD_CAP_CACHE_ENTRY_FAILED);
    }
  }
}
