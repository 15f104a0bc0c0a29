/*
 * Cache map that stores each value behind a SoftReference so the garbage collector may reclaim it.
 * A ring of strong references keeps the most recently stored or read values alive. get and put
 * share m_mutex: get unwraps the reference, refreshes the ring on a hit and drops keys whose value
 * was collected. Once the map grows past hardSize, the next put wipes the map and ring entirely.
 */
package com.norbevia.caf.ext;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Set;

public class SoftHashMap extends HashMap<Object, Object> {
	
	private static final long serialVersionUID = 2656179208144682184L;
	/**
	 * Clearing happens only when size exceeds this, so 4097 entries can exist before the next put
	 * empties the map.
	 */
	int hardSize = 4096;
	private int LRUsize=512;
	private int LRUindex=0;
	private Object simpleLRU[] = null;
	private Object m_mutex = new Object();
	
	public SoftHashMap() {
		super(100);
		simpleLRU = new Object[LRUsize];
	}

	
	/**
	 * lruSize must be positive: zero makes the first put or hit fail with an ArithmeticException from
	 * the modulo.
	 */
	public SoftHashMap(int lruSize) {
		super(100);
		LRUsize = lruSize;
		simpleLRU = new Object[LRUsize];
	}

	/**
	 * Entries hold SoftReference wrappers rather than values, so entry access is refused.
	 */
	public Set entrySet() {throw new UnsupportedOperationException();}
	
	public Object get(Object key) {
		Object result = null;
		SoftReference sr;
		synchronized (m_mutex) {
			// Only the map lookup is locked; dereferencing the SoftReference happens outside the
			// lock.
			sr = (SoftReference)super.get(key);
		}
		if (sr != null)
		{
			if ((result = sr.get()) != null)
			{
				synchronized (m_mutex) {
					// Placing the hit in the ring gives it a strong reference until LRUsize later
					// puts or hits overwrite that slot.
					simpleLRU[LRUindex] = result;
					LRUindex = (LRUindex + 1)%LRUsize;
				}
			}
			else
			{
				//the value at this key was garbage collected.
				synchronized (m_mutex) {
					super.remove(key);					
				}
			}
		}
		return result;
	}
	
	public Object put(Object key, Object v){
		synchronized (m_mutex) {
			if (super.size()>hardSize)
			{
				super.clear();
				simpleLRU = new Object[LRUsize];
				LRUindex = 0;
			}
		
			simpleLRU[LRUindex] = v;
			LRUindex = (LRUindex + 1)%LRUsize;		
			
			// Returns the previous SoftReference wrapper, not the previous value.
			return super.put(key, new SoftReference(v));
		}
	}
	
	public void clear() {
		synchronized (m_mutex) {
			super.clear();
			simpleLRU = new Object[LRUsize];
			LRUindex = 0;
		}
	}
}
