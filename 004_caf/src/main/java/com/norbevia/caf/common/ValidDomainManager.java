package com.norbevia.caf.common;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Holds the list of allowed domains. This list tracks exactly allowed domains
 * such as ".exact.domain" as well as high level domains such as "*.high.level.domain".
 * When determining whether a domain is allowed, the list of exact
 * domains is checked first, then the list of high level domains.
 */
public class ValidDomainManager {
	/** a list of exact valid domains */
	private final HashSet<String> m_validExactDomains = new HashSet<String>();
	
	/** a list of high level valid domains, stored without the leading * */
	private final HashSet<String> m_validHighLevelDomains = new HashSet<String>();
	
	/**
	 * Adds the domain to the list of valid domains.
	 * Allowed formats are ".exact.domain" and "*.high.level.domain".
	 * @param value the domain to be added, has to start with . or *.
	 * @return true if successfully added, false otherwise
	 */
	public boolean addDomain(String value) {
		boolean ret = false;
		
		// Values starting with "." are kept as exact domains; "*." values lose only the "*", so
		// "*.a.b" is stored as ".a.b". Anything else returns false, and the caller then treats it
		// as host:port. A duplicate adds nothing because both lists are sets.
		if (value.startsWith(".")) {
			m_validExactDomains.add(value);
			ret = true;
		} else if (value.startsWith("*.")) {
			m_validHighLevelDomains.add(value.substring(1));
			ret = true;
		}
		
		return ret;
	}

	/**
	 * Clears the contents of this domain manager.
	 */
	public void clear() {
		m_validExactDomains.clear();
		m_validHighLevelDomains.clear();
	}
	
	/**
	 * Returns the valid domains being used.
	 * @return the valid domains being used.
	 */
	public HashSet<String> getValidDomains() {
		HashSet<String> combinedSet = new HashSet<String>();
		
		// This is a new set, so callers may change it freely. Because high level entries have no
		// "*", an exact ".a.b" and a "*.a.b" become one entry.
		combinedSet.addAll(m_validExactDomains);
		combinedSet.addAll(m_validHighLevelDomains);
		
		return combinedSet;
	}
	
	/**
	 * Check to see if the given domain is allowed by this domain manager.
	 * @param domain the domain to be checked
	 * @return true if allowed, false otherwise.
	 */
	public boolean isValid(String domain) {
		boolean ret = false;
		
		if (m_validExactDomains.contains(domain)) {
			ret = true;
		} else {
			// look at high level domains
			Iterator<String> iterator = m_validHighLevelDomains.iterator();
			String validHighLevelDomain = null;
			
			while (iterator.hasNext()) {
				validHighLevelDomain = iterator.next();
				// This is a plain suffix match: ".a.b" matches "x.a.b" and "y.x.a.b", but not
				// "a.b" without the leading dot.
				if (domain.endsWith(validHighLevelDomain)) {
					ret = true;
					break;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns a String representation of this domain manager.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("validExactDomains=");
		sb.append(m_validExactDomains.toString());
		sb.append(" validHighLevelDomains=");
		sb.append(m_validHighLevelDomains.toString());
		
		return sb.toString();
	}
}
