/*
 * Reads one patterndef, pattern or patternref start element from a StAX reader into a CAFPattern
 * that holds the name, the value and the override, reject and substitute flags. It returns null
 * for any other event or element name. The value attribute goes to CAFPatternCache.precompile as
 * soon as it is read. Once all attributes are read, parse rejects substitute combined with
 * override or reject, and rejects a non-reference that has no value. The caller must position the
 * reader on the element's START_ELEMENT, and parse only reads from it without advancing it.
 */
package com.norbevia.caf.rule;

import com.norbevia.caf.CAFPatternCache;
import com.norbevia.caf.common.CAFException;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A pattern definition or pattern reference read from the rule XML.
 * 
 */
public class CAFPattern {
	/**
	 * Constants used in the XML files
	 */
	private static final String patterndef = "patterndef", pattern = "pattern", patternref = "patternref",
			nameAttribute = "name", valueAttribute = "value", overrideAttribute = "override",
			rejectAttribute = "reject", substituteAttribute = "substitute", substitutestrAttribute = "substitutestr";


	

	/**
	 * Set to true only when the override attribute equals "true" exactly; the comparison is
	 * case-sensitive, so "TRUE" leaves it false.
	 */
	public boolean m_override = false;

	public boolean m_reject = false;

	/**
	 * True for patternref elements and for the two-argument constructor; it exempts the pattern
	 * from the missing-value check in parse.
	 */
	public boolean m_reference = false;

	public String m_name = null;

	public String m_value = null;
	
	public boolean m_substitute = false;			// The "substitute" attribute is set

	public String m_substitutestr = null;			// The "substitutestr" attribute is set
	
	
	/**
	 * Private, so instances come only from parse or the package-private constructor below.
	 */
	private CAFPattern() {
	};


	/**
	 * Parse the pattern definitions
	 * 
	 * @param staxStreamReader
	 * @throws CAFException
	 * @throws XMLStreamException
	 */
	public static CAFPattern parse(XMLStreamReader staxStreamReader) throws CAFException, XMLStreamException {
		CAFPattern cafPattern = null;
		// Any event other than START_ELEMENT falls through and returns null.
		if (staxStreamReader.getEventType() == XMLStreamConstants.START_ELEMENT) {
			// Element names match ignoring case, so "PatternDef" is accepted.
			if (patterndef.equalsIgnoreCase(staxStreamReader.getLocalName())
					|| pattern.equalsIgnoreCase(staxStreamReader.getLocalName())
					|| patternref.equalsIgnoreCase(staxStreamReader.getLocalName())) {
				cafPattern = new CAFPattern();
				if (patternref.equalsIgnoreCase(staxStreamReader.getLocalName()))
					cafPattern.m_reference = true;
				else
					cafPattern.m_reference = false;
				// Attribute names match ignoring case, and unknown attributes are skipped; if an
				// attribute repeats, the later value wins.
				int count = staxStreamReader.getAttributeCount();
				// Read the attributes
				for (int attr = 0; attr < count; attr++) {
					String tagName = staxStreamReader.getAttributeName(attr).getLocalPart();
					if (nameAttribute.equalsIgnoreCase(tagName)) {
						cafPattern.m_name = staxStreamReader.getAttributeValue(attr);
					} else if (valueAttribute.equalsIgnoreCase(tagName)) {
						cafPattern.m_value = staxStreamReader.getAttributeValue(attr);
						// Precompiling happens while reading, before validation, so the value of a
						// pattern that is rejected below has still reached the cache.
						CAFPatternCache.precompile(cafPattern.m_value);
					} else if (overrideAttribute.equalsIgnoreCase(tagName)) {
						String value = staxStreamReader.getAttributeValue(attr);
						if (value != null)
							cafPattern.m_override = value.equals("true");
						else
							cafPattern.m_override = false;
					} else if (rejectAttribute.equalsIgnoreCase(tagName)) {
						String value = staxStreamReader.getAttributeValue(attr);
						if (value != null)
							cafPattern.m_reject = value.equals("true");
						else
							cafPattern.m_reject = false;
					} 
					else if (substituteAttribute.equalsIgnoreCase(tagName))	{
						String value = staxStreamReader.getAttributeValue(attr);
						if (value != null)
							cafPattern.m_substitute = value.equals("true");
						else
							cafPattern.m_substitute = false;
					} else if (substitutestrAttribute.equalsIgnoreCase(tagName)) {
						cafPattern.m_substitutestr = staxStreamReader.getAttributeValue(attr);
						
						System.out.println("substitute = " + cafPattern.m_substitute);
					}
				}
			}
			// Validate the pattern
			if (cafPattern != null) {	
				// Runs after every attribute has been read, so attribute order does not matter;
				// for example substitute="true" reject="true" throws here.
				if ( cafPattern.m_substitute && (cafPattern.m_override || cafPattern.m_reject) )
					throw new CAFRuleException(CAFRuleException.ATTRIBUTE_CONFLICT_WITH_SUBSTITUTE);
				// For example, <pattern name="a"/> throws REFERENCE_TO_UNKNOWN_PATTERN, while
				// <patternref name="a"/> passes.
				if (cafPattern.m_value == null && cafPattern.m_reference == false)
					throw new CAFRuleException(CAFRuleException.REFERENCE_TO_UNKNOWN_PATTERN);
			}
		}
		return cafPattern;
	}


	
	
	/**
	 * Builds a reference pattern without XML, so m_value stays null and override and substitute
	 * stay false.
	 */
	CAFPattern (String id, boolean reject) throws CAFException
	{
		try
		{
			m_name = id;
			m_reject = reject;
			m_reference = true;
		}
		catch (Exception thr)
		{
			throw new CAFRuleException (thr, CAFRuleException.PATTERN_CONSTRUCTOR2_FAILED);
		}
		
	}
	
	
}
