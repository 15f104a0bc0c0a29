/*
 * Loads validation rules from a signed rules file and checks request variables, cookies and XML
 * documents against them. initialize reads cafrules.bin from a directory, checks its SHA
 * signature, restores the bytes and streams the XML through parse. parse hands each section to a
 * parser that fills the static maps and list that every validation method reads. The is*Valid
 * methods look up a rule by lowercased name, with fallbacks for variables, and pass the value to
 * isElementValid or isElementValidApi for length, substitution, control-character, rule and global
 * rejection checks. initialize must run first, or no rules are found.
 */
package com.norbevia.caf.rule;

import com.norbevia.caf.CAFPatternCache;
import com.norbevia.caf.CAFRequestObject;
import com.norbevia.caf.common.CAFBooleanHolder;
import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.common.CAFUtil;
import com.norbevia.caf.common.CAFValidationData;
import com.norbevia.caf.config.CAFConfig;
import com.norbevia.caf.logging.CAFLog;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.dom4j.Dom4jEnvelope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.dom4j.Document;
import org.dom4j.Element;

public class CAFRules 
{
	
	/**
	 * Name of the rules file that initialize looks for inside the directory it is given.
	 */
	private static final String 		RULES_FILE 				= "cafrules.bin";
	
	/**
	 * Becomes true once a cookies section yields at least one rule; nothing in this class sets it
	 * back to false.
	 */
	private static boolean 				m_cookieRules 			= false;
	/**
	 * Cookie rules keyed by rule name; isCookieValid looks them up by lowercased cookie name, so
	 * only lowercase keys are ever matched.
	 */
	protected static HashMap<String, CAFValidationRule> 	m_cookies 		= new HashMap<String, CAFValidationRule>();
	protected static HashMap<String, CAFValidationRule> 	m_variables 	= new HashMap<String, CAFValidationRule>();
	/**
	 * Keys are pattern names, not variable names: lookupDynamicVariable tests a variable name
	 * against each key through CAFPatternCache.matchByPatternName.
	 */
	protected static HashMap<String, CAFValidationRule> 	m_dynvariables 	= new HashMap<String, CAFValidationRule>();
	/**
	 * A list rather than a map, so XML rules keep file order and duplicates, and validateDocument
	 * applies them in that order.
	 */
	protected static List<CAFValidationRule> 			m_xmlRules 		= new LinkedList<CAFValidationRule>();
	/**
	 * Every parsed pattern keyed by its name, filled alongside the named patterns registered in
	 * CAFPatternCache.
	 */
	protected static HashMap<String, CAFPattern>			allPatterns		= new HashMap<String, CAFPattern>();
	
	
	/**
	 * Walks the whole stream and sends each recognised section element, matched
	 * case-insensitively, to its parser. Each section parser reads on until its own end element,
	 * so this loop resumes after the section. Parsing only adds to the static collections; it does
	 * not clear them first.
	 */
	public static void parse( XMLStreamReader staxStreamReader ) throws XMLStreamException, CAFException
	{
		boolean rulesSection = true;
	    String rules = "cafrules";
	    String patterndefs = "patterndefs";
	    String cookies = "cookies";
	    String variables = "variables";
	    String dynvariables = "dynvariables";
	    String xmlrules = "xmlrules";
	    
		while(staxStreamReader.hasNext())
		{		

		   int event = staxStreamReader.next();
		   switch(event)
		   {
		       case XMLStreamConstants.START_ELEMENT :
		    	   
		    	   String localName = staxStreamReader.getLocalName();
		    	   
		    	   if (rules.equalsIgnoreCase(localName))
		    	   {
		    		   // rulesSection starts as true and nothing here sets it to false, so the
		    		   // section checks below never block a section.
		    		   rulesSection = true; // we are good rules section, lets keep going
		    	   }
		    	   else if (rulesSection && patterndefs.equalsIgnoreCase(localName))
		    	   {
		    		   parsePatternDefs(staxStreamReader);
		    	   }
		    	   else if (rulesSection && cookies.equalsIgnoreCase(localName))
		    	   {
		    		   parseCookies(staxStreamReader);
		    	   }
		    	   else if (rulesSection && variables.equalsIgnoreCase(localName))
		    	   {
		    		   parseVariables(staxStreamReader);
		    	   }
		    	   else if (rulesSection && dynvariables.equalsIgnoreCase(localName))
		    	   {
		    		   parseDynamicVariables(staxStreamReader);
		    	   }
		    	   else if (rulesSection && xmlrules.equalsIgnoreCase(localName))
		    	   {
		    		   parseXMLRules(staxStreamReader);
		    	   }
		    	   
		       break;
		           
		   }
		}
				
	}
	
	
	/**
	 * Called with the reader positioned on the patterndefs start element. It registers each parsed
	 * patterndef in both CAFPatternCache and allPatterns, and stops at the matching end element.
	 */
	private static void parsePatternDefs(XMLStreamReader staxStreamReader) throws CAFException, XMLStreamException
	{
	    
	    String patterndefs = "patterndefs";
	    String patterndef = "patterndef";
	    
		int count = 0;		
		String localName = staxStreamReader.getLocalName();
	    if (patterndefs.equalsIgnoreCase(localName))
	    {		 	     
		   readLoop:
		   while(staxStreamReader.hasNext())
		   {
		   
			   int event = staxStreamReader.next();
		   
			   switch(event)
			   {
		       case XMLStreamConstants.START_ELEMENT :
		    	   localName = staxStreamReader.getLocalName();
		    	   if (patterndef.equalsIgnoreCase(localName))
		    	   {
		    		   CAFPattern cafPattern = CAFPattern.parse(staxStreamReader);		    		   
		    		   // A null result from CAFPattern.parse skips the entry, so it is neither
		    		   // counted nor registered.
		    		   if (cafPattern != null)
		    		   {
		    			   count++;
		    			   CAFPatternCache.addNamedPattern(cafPattern);
		    			   // A later pattern with the same name replaces the earlier one in this
		    			   // map.
		    			   allPatterns.put(cafPattern.m_name, cafPattern);
		    		   }
		    	   }
		    	   
		    	   break;
		           
		       case XMLStreamConstants.END_ELEMENT :
		    	   localName = staxStreamReader.getLocalName();
		    	   if (patterndefs.equalsIgnoreCase(localName))
		    	   {
		    		   // it is the end of our element, wrap it up
		    		   break readLoop;
		    	   }
		    	   
		    	   break;
		           
		       }     
		   }
		   
		   System.out.println(count + " pattern definitions were found!");
		   if (CAFLog.isTracingEnabled)
		   {
			   CAFLog.trace("pattern definitions", "count", String.valueOf(count), CAFLog.TOP, CAFLog.RULE);
		   }
	    }
	}
	
	
	/**
	 * Reads cookie elements until the closing cookies element. A rule whose name repeats
	 * overwrites the earlier one, but both are counted.
	 */
	private static void parseCookies(XMLStreamReader staxStreamReader) throws CAFException, XMLStreamException
	{
		
	    String cookies = "cookies";
	    String cookie   = "cookie";
	    
		int count = 0;		
		String localName = staxStreamReader.getLocalName();
	    if (cookies.equalsIgnoreCase(localName))
	    {		 	     
		   readLoop:
		   while(staxStreamReader.hasNext())
		   {
		   
			   int event = staxStreamReader.next();
		   
			   switch(event)
			   {
		       case XMLStreamConstants.START_ELEMENT :
		    	   localName = staxStreamReader.getLocalName();
		    	   if (cookie.equalsIgnoreCase(localName))
		    	   {
		    		   CAFValidationRule validationRule = CAFValidationRule.parse( staxStreamReader );
		    		   count++;
		    		   m_cookies.put(validationRule.getName(), validationRule );
		    	   }
		    	   
		    	   break;
		           
		       case XMLStreamConstants.END_ELEMENT :
		    	   localName = staxStreamReader.getLocalName();
		    	   if (cookies.equalsIgnoreCase(localName))
		    	   {
		    		   // it is the end of our element, wrap it up
		    		   break readLoop;
		    	   }
		    	   
		    	   break;
		           
		       }     
		   }
		   
		   // Sets the flag that cookieRules reports; a cookies section with no cookie elements
		   // leaves it unchanged.
		   if (count > 0)
			   m_cookieRules = true;
		   
		   System.out.println(count + " cookies rules were found!");
		   
		   if (CAFLog.isTracingEnabled)
		   {
			   CAFLog.trace("cookie rules", "count", String.valueOf(count), CAFLog.TOP, CAFLog.RULE);
		   }
	    }
		
	}


	/**
	 * Same loop shape as parseCookies, filling m_variables; the last rule with a given name wins.
	 */
	private static void parseVariables(XMLStreamReader staxStreamReader) throws CAFException, XMLStreamException
	{
	    String variables  = "variables";
	    String variable   = "variable";
	    
		int count = 0;		
		String localName = staxStreamReader.getLocalName();
	    if (variables.equalsIgnoreCase(localName))
	    {		 	     
		   readLoop:
		   while(staxStreamReader.hasNext())
		   {
		   
			   int event = staxStreamReader.next();
		   
			   switch(event)
			   {
		       case XMLStreamConstants.START_ELEMENT :
		    	   localName = staxStreamReader.getLocalName();
		    	   if (variable.equalsIgnoreCase(localName))
		    	   {
		    		   CAFValidationRule validationRule = CAFValidationRule.parse( staxStreamReader );
		    		   count++;
		    		   m_variables.put(validationRule.getName(), validationRule );    		   
		    	   }
		    	   
		    	   break;
		           
		       case XMLStreamConstants.END_ELEMENT :
		    	   localName = staxStreamReader.getLocalName();
		    	   if (variables.equalsIgnoreCase(localName))
		    	   {
		    		   // it is the end of our element, wrap it up
		    		   break readLoop;
		    	   }
		    	   
		    	   break;
		           
		       }     
		   }
		   
		   System.out.println(count + " variables rules were found!");
		   
		   if (CAFLog.isTracingEnabled)
		   {
			   CAFLog.trace("variable rules", "count", String.valueOf(count), CAFLog.TOP, CAFLog.RULE);
		   }
	    }
			
	}
	

	/**
	 * Fills m_dynvariables, where each rule's name serves as the pattern name that variable names
	 * are matched against.
	 */
	private static void parseDynamicVariables(XMLStreamReader staxStreamReader) throws CAFException, XMLStreamException
	{

	    String dynvariables  = "dynvariables";
	    String dynvariable   = "dynvariable";
	    
		int count = 0;		
		String localName = staxStreamReader.getLocalName();
	    if (dynvariables.equalsIgnoreCase(localName))
	    {		 	     
		   readLoop:
		   while(staxStreamReader.hasNext())
		   {
		   
			   int event = staxStreamReader.next();
		   
			   switch(event)
			   {
		       case XMLStreamConstants.START_ELEMENT :
		    	   localName = staxStreamReader.getLocalName();
		    	   if (dynvariable.equalsIgnoreCase(localName))
		    	   {
		    		   CAFValidationRule validationRule = CAFValidationRule.parse( staxStreamReader );
		    		   count++;
		    		   m_dynvariables.put(validationRule.getName(), validationRule );
		    	   }
		    	   
		    	   break;
		           
		       case XMLStreamConstants.END_ELEMENT :
		    	   localName = staxStreamReader.getLocalName();
		    	   if (dynvariables.equalsIgnoreCase(localName))
		    	   {
		    		   // it is the end of our element, wrap it up
		    		   break readLoop;
		    	   }
		    	   
		    	   break;
		           
		       }     
		   }
		   
		   System.out.println(count+ " dynamic variables rules were found!");
		   
		   if (CAFLog.isTracingEnabled)
		   {
			   CAFLog.trace("dynamic variable rules", "count", String.valueOf(count), CAFLog.TOP, CAFLog.RULE);
		   }
	    }
		
	}
	
	
	/**
	 * Appends every xmlrule to m_xmlRules in document order. The count is printed even when the
	 * reader was not on an xmlrules element, in which case it is 0.
	 */
	private static void parseXMLRules(XMLStreamReader staxStreamReader) throws CAFException, XMLStreamException
	{
	    
	    String xmlrules = "xmlrules";
	    String xmlrule   = "xmlrule";
	    
	    int count = 0;
	    String localName = staxStreamReader.getLocalName();
	    if (xmlrules.equalsIgnoreCase(localName))
	    {
		   readLoop:
		   while(staxStreamReader.hasNext())
		   {
				   
			   int event = staxStreamReader.next();
		   
			   switch(event)
			   {
		       case XMLStreamConstants.START_ELEMENT :
		    	   localName = staxStreamReader.getLocalName();
		    	   if (xmlrule.equalsIgnoreCase(localName))
		    	   {
		    		   count++;
		    		   CAFValidationRule validationRule = CAFValidationRule.parse( staxStreamReader );
		    		   m_xmlRules.add(validationRule);
		    	   }
		    	   
		    	   break;
		           
		       case XMLStreamConstants.END_ELEMENT :
		    	   localName = staxStreamReader.getLocalName();
		    	   if (xmlrules.equalsIgnoreCase(localName))
		    	   {
		  		   		// it is the end of our element, wrap it up
		  		   		break readLoop;	    		   
		    	   }
		    	   
		    	   break;
		           
		       }     
		   }
	    }		

 		  		System.out.println(count + " xml rules were found!");
 		  		
 		  		if (CAFLog.isTracingEnabled)
 		  		{
 		  			CAFLog.trace("dynamic variable rules", "count", String.valueOf(count), CAFLog.TOP, CAFLog.RULE);	    			   
 		  		}	    	

	}

	
	private static byte[] processObfuscatedFile (InputStream is) throws CAFException
	{
		try
		{		  
			  MessageDigest md = null;
			  try { md = MessageDigest.getInstance("SHA"); } catch (Exception e) { throw new CAFRuleException(e); }
			  int SHA_DIGEST_LEN = md.getDigestLength();
			  
			  byte[] hexSignature = new byte[SHA_DIGEST_LEN * 2];
			 
			  int count = -1;
			  try { count = is.read(hexSignature); } catch (Exception e) { throw new CAFRuleException(e); } // try to read in signature
			  // A file shorter than the signature, or a read that returns fewer bytes, is rejected
			  // before any hashing.
			  if (count != SHA_DIGEST_LEN * 2)
			  {
				  // invalid file format
				  throw new CAFRuleException(CAFRuleException.NO_SIGNATURE);
			  }
			  
			  byte[] byteSignature = CAFUtil.hexToByte(hexSignature);
			  
			  byte[] byteBuf = new byte[4096];
			  ByteArrayOutputStream baos = new ByteArrayOutputStream();
			  
			  // The body is fully buffered in memory, because the digest must be checked before
			  // any of it is handed to the XML parser.
			  try { while ((count = is.read(byteBuf)) > 0) {baos.write(byteBuf, 0, count);} } catch (Exception e) { throw new CAFRuleException(e); } // copy what is left on the stream to the byte array
			  byte[] content = baos.toByteArray();
			  md.update(content);

			  byte[] digest = md.digest();    
			  if (digest.length == byteSignature.length)
			  {
				  for (int i = 0; i < digest.length; i++) {if (digest[i] != byteSignature[i]) throw new CAFRuleException(CAFRuleException.INVALID_SIGNATURE);}
			  }
			  
			  // Each nonzero byte b becomes 256 - b, cast back to a byte, which is negation modulo
			  // 256 and undoes itself. For example, stored 0xFD (-3) gives 259, and the cast
			  // yields 3; stored 3 gives 253, which is 0xFD. Zero stays zero.
			  for (int i = 0; i < content.length; i++) {content[i] = (byte) (content[i] == 0 ? 0 : 256 - (int) content[i] );}
			  
			  return content;
			  
		} catch(Exception e)
		{
			throw new CAFRuleException(e, CAFRuleException.PROCESS_OBFUSCATED_FILE_FAILED);
		}
	  
	}

	
	/**
	 * Entry point for loading the rules: locates cafrules.bin in cafDirPath, restores its content
	 * and parses it. Any failure is rethrown as RULES_INITIALIZE_FAILED.
	 */
	public static void initialize(String cafDirPath) throws CAFException
	{		
		 try
	     {
			 
			 //get the file object and check whether it is readable
			  File file = new File(cafDirPath, RULES_FILE);
			  // Checking readability first gives a logged error with the absolute path instead of
			  // a bare stream exception.
			  if (!file.canRead())
			  {
				  CAFLog.error("cannot read file", "filename", file.getAbsolutePath());
				  throw new CAFRuleException (CAFRuleException.RULE_FILE_READ_FAILED);
			  }

			  // open the file
			  FileInputStream is = null;
			  try { is = new FileInputStream(file); } catch (Exception e) { throw new CAFRuleException(e, CAFRuleException.FILE_INPUT_STREAM_CREATION_FAILED); }
			  
			  // get decoded input stream back as byte array
			  byte[] content;
			  // The finally closes the file even when the signature check throws.
			  try { content = processObfuscatedFile(is); } finally { is.close(); }
			  
			  ByteArrayInputStream bais = new ByteArrayInputStream(content);
			  
			  XMLInputFactory inputFactory = XMLInputFactory.newInstance();    
			  // External entities are turned off so the rules XML cannot pull in outside content
			  // while it is parsed.
			  inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			  XMLStreamReader staxStreamReader = inputFactory.createXMLStreamReader(bais);			  
		      parse( staxStreamReader );
			 
		        
	     } catch(Exception e)
	     {
	    	throw new CAFRuleException(e, CAFRuleException.RULES_INITIALIZE_FAILED);
	     }

	}
	

	
	/**
	 * Reports true at the first character below 0x20 other than tab, LF or CR that is not listed
	 * in validChars, and logs its code. For example, 0x01 with validChars null is invalid, while
	 * 0x01 with validChars containing it passes. Characters from 0x20 up are never flagged here.
	 */
	private static boolean containsInvalidChar(char[] chars, String validChars) throws CAFException
	{
		try
		{
			boolean res = false;
			long strLen = chars.length;
			char c = 0;
			
			// The !res condition ends the scan after the first invalid character, so only one is
			// logged.
			for (int i = 0; !res && i < strLen; i++)
			{
			       
			   c = chars[i];
			   if (c < 0x20 && c != 0x09 && c != 0x0A && c != 0x0D && (validChars == null || validChars.indexOf(c) == -1))
			   {

					res = true;
					CAFLog.error("Invalid character found", "character", (String.valueOf((int) chars[i])));
					
			   }

			}
			return res;
		}  catch(Exception e)
	    {
	    	throw new CAFRuleException(e, CAFRuleException.CONTAINS_INVALID_CHAR_FAILED);
	    }	

	}
	
	
	

	/**
	 * Checks in order: maximum length, substitute patterns, control characters, the rule's own
	 * isValueValid, then the global rejection pattern. Each step runs only if the earlier ones
	 * passed. valData.value is replaced by the substituted text, so callers see the rewritten
	 * value. With a null rule only the global rejection pattern applies.
	 */
	private static boolean isElementValid(CAFValidationData valData, CAFValidationRule rule, CAFRequestObject requestObject) throws CAFException
	{
		
		try
		{
	
			boolean valid = true;
			CAFBooleanHolder overrideResult = new CAFBooleanHolder(false);
			String validChars = null;
			
			if (rule != null)
			{
			
	    	   validChars = rule.getValidChars();
			   // For example, a 12-character value against a maximum length of 10 fails here, and
			   // later steps are skipped.
			   if (valData.value.length() > rule.getMaxLength())
			   {
				 valid = false;
				 CAFLog.error ("value length greater than rule maximum", "value length", String.valueOf(valData.value.length()), "maximum length", String.valueOf(rule.getMaxLength()));  
			   }
			   
			   if (valid == false)
				   CAFLog.error("is element valid failed", "name", valData.name, "value", valData.value);
			   
			}
			
			if (valid && rule != null)
			{
				valData.value = rule.applySubstitutePatterns (valData.value);
				// Characters are checked after substitution, so a substitute pattern can remove
				// characters that would otherwise be rejected.
				valid = !(containsInvalidChar(valData.value.toCharArray(), validChars));
			}
			
			if (valid)
			{			
				if (rule != null)
				{
					// The rule may set overrideResult, which skips the global rejection check
					// below.
					valid = rule.isValueValid(valData, overrideResult, requestObject);
				}
			}
			
			
			if (valid && overrideResult.value == false)
			{
				// Check against global rejection pattern;
				if (CAFConfig.m_globalRejectionPattern != null)
				{
					if (CAFPatternCache.match(valData.value, CAFConfig.m_globalRejectionPattern))
					{
						CAFLog.error("global rejection pattern match", "rejection pattern", CAFConfig.m_globalRejectionPattern);
						valid = false;
					}
				}			
			}
			
			
			return valid;
		
	    } catch(Exception e)
	    {
	    	throw new CAFRuleException(e, CAFRuleException.IS_ELEMENT_VALID_FAILED);
	    }
		
		
		
	}
	
	
	
	/**
	 * Variant used by the API path. It returns true at once when validation is disabled, runs the
	 * same steps as isElementValid but calls isValueValidApi without a request object, and checks
	 * control characters even when no rule exists.
	 */
	private static boolean isElementValidApi(CAFValidationData valData, CAFValidationRule rule) throws CAFException
	{
		
		try
		{
	
			boolean valid = true;
			
			if ( !CAFConfig.m_validationEnabled)
			{
				return valid;
			}
			
			CAFBooleanHolder overrideResult = new CAFBooleanHolder(false);
			String validChars = null;
			
			if (rule != null)
			{
			
	    	   validChars = rule.getValidChars();			   
			}
			if (validChars == null)
				validChars = new String();
			
			if (valid)
			{
				if (rule != null)
				{
					if (valData.value.length() > rule.getMaxLength())
					{
						 valid = false;
						 CAFLog.error ("value length greater than rule maximum", "value length", String.valueOf(valData.value.length()), "maximum length", String.valueOf(rule.getMaxLength()));  
					}
				   
					if (valid == false)
						   CAFLog.error("is element valid failed", "name", valData.name, "value", valData.value);				  
				}
				
				if (valid)
				{
					if (rule != null)	valData.value = rule.applySubstitutePatterns (valData.value);
				}
				
				if (valid)
				{				
					// Reset here so that only isValueValidApi can turn the override on before the
					// global rejection check.
					overrideResult.value = false;
					valid = !(containsInvalidChar(valData.value.toCharArray(), validChars));
				}
				
				if (valid)
				{			
					if (rule != null)
					{
						valid = rule.isValueValidApi(valData, overrideResult);
					}
				}
				
				
				if (valid && overrideResult.value == false)
				{
					// Check against global rejection pattern;
					if (CAFConfig.m_globalRejectionPattern != null)
					{
						if (CAFPatternCache.match(valData.value, CAFConfig.m_globalRejectionPattern))
						{
							CAFLog.error("global rejection pattern match", "rejection pattern", CAFConfig.m_globalRejectionPattern);
							valid = false;
						}
					}			
				}
			}
			
			return valid;
		
	    } catch(Exception e)
	    {
	    	throw new CAFRuleException(e, CAFRuleException.IS_ELEMENT_VALID_FAILED);
	    }
		
		
		
	}
   
	
    /**
     * Tries the name against each dynamic pattern name and returns the rule of the first that
     * matches, or null when none does. When several patterns match, HashMap iteration order
     * decides which rule is returned. The matched pattern name is appended to matchedPatternName
     * when one is supplied.
     */
    private static CAFValidationRule lookupDynamicVariable(String name, StringBuffer matchedPatternName ) throws CAFException 
    {
    	try 
    	{

    		Iterator<String> it = m_dynvariables.keySet().iterator();
    		while ( it.hasNext() )
    		{
    			String patternname = it.next();
    			if  ( CAFPatternCache.matchByPatternName(name, patternname ) )
    			{
    				if (matchedPatternName != null)
    				{
    					matchedPatternName.append(patternname);
    				}
    			  return  m_dynvariables.get(patternname);
    			}
       		}
    		
        } catch (Exception e) {
        	CAFLog.error("lookup dynamic variable failed", "name", name);
    	    throw new CAFRuleException(e, CAFRuleException.LOOKUP_DYNAMIC_VARIABLE_FAILED);
    	}
    	
    	return null;
  
    }
   
    
    /**
     * Tries alternate names only when rule is null. "o_foo" becomes "foo", and "m_pc_n_bar"
     * becomes "m_pc_a_bar"; 7 is the length of "m_pc_n_". The alternate name is tried as a plain
     * variable and then as a dynamic one, and the full name as a dynamic one last. Returns the rule
     * found, and sets dynamicVar only when a dynamic pattern matched.
     */
    private static CAFValidationRule findDynamicVariableRule(CAFValidationRule rule, String decName_lc, CAFBooleanHolder dynamicVar ) throws CAFException
    {
	   String subName = null;

	   
	   // Lookup failed for request attribute o_name, try plain name
	   if (rule == null)
	   {
		   if (decName_lc.startsWith("o_")) 
		   {
			   subName = decName_lc.substring(2); 
          		    
		   } 
		   else if (decName_lc.startsWith("m_pc_n_")) 
		   {
			   // Lookup failed for request attribute m_pc_n_*, try m_pc_a_*
			   subName = "m_pc_a_";
			   // The substring drops the seven characters of "m_pc_n_", so the rest of the name is
			   // appended to "m_pc_a_".
			   subName = subName + decName_lc.substring(7);              		    
	   
		   }
		   
		   if (subName != null)
		   {
			   rule = m_variables.get(subName);

			   if (CAFLog.isTracingEnabled) 
			   {
				   CAFLog.trace("rule name substitution", "original name", decName_lc, "substituted name", subName,
						   CAFLog.INFO, CAFLog.RULE);
			   } 
           
			   // hook for dynamic attributes 
			   if (rule == null)
			   {
				   rule = lookupDynamicVariable(subName, null); // possibly dynamic variable
				   if (rule != null) 
				   {
					   // Telling the caller the rule came from a dynamic pattern lets it log the
					   // matched pattern name when validation fails.
					   dynamicVar.value = true;
				   }
			   }
		   }
		   
		   // final check for o_name or m_pc_n_* if substitute lookup failed
		   if (rule == null)
		   {
			   rule = lookupDynamicVariable(decName_lc, null);	// possibly dynamic variable
			   if (rule != null)
			   {
				   dynamicVar.value = true;
			   }		    	     
		   }                   	    	    
	   }

	   return rule;
    }
   
   
     
	/**
	 * Validates one request variable. A rule is found by lowercased name, then through
	 * findDynamicVariableRule. The checks run in order: POST-only, extended context id,
	 * third-party blocking and sign override, then isElementValid. valData.sign may be set as a
	 * side effect. With validation disabled it returns true without touching valData.
	 */
	public static boolean isVariableValid(CAFValidationData valData, CAFRequestObject requestObject) throws CAFException
	{
	   try  
	   {
		   boolean valid = true;

		   CAFBooleanHolder dynamicVar = new CAFBooleanHolder(false);
           
		   if (CAFConfig.m_validationEnabled)
		   {
			   if (m_variables != null)
			   {
		           
				   String decName_lc = valData.name.toLowerCase();
				   boolean checkSignature = false;
		           
				   String ruleSignOverride = "";
				   boolean signOverrideActive = false;
		           

                               
				   CAFValidationRule rule = m_variables.get(decName_lc);
                               
				   if (rule == null)
				   {
					   rule = findDynamicVariableRule(rule, decName_lc, dynamicVar);                  
				   }

				   if (rule != null)
				   {

					   if (valid)
					   {
						   if (rule.getPostOnly()) 
						   {
							   // A POST-only rule fails whenever the request is a GET, whatever
							   // the value.
							   if (requestObject.isGetRequest() == true) /* is it a GET? */
							   {
								   valid = false; /* variable not valid in a GET */
								   CAFLog.error("variable only valid in POST requests");		
							   }
						   }
					   }

					   String contextIdPattern = (rule == null) ? null : rule.getContextIdPattern();

					   if (valid && CAFConfig.m_extendedContextId && contextIdPattern != null) 
					   {
						   // The context id is required only when the value itself matches the
						   // rule's context id pattern.
						   if (CAFPatternCache.match(valData.value, contextIdPattern) == true) 
						   {
							   String unwrapContextId = requestObject.getUnwrapContextId();
							   if (unwrapContextId == null) 
							   {
								   valid = false;
								   CAFLog.error("extended context id enabled - context id required for this variable");
							   }
						   }
					   }

					   if (valid && CAFConfig.m_tpParametersBlocked && rule.getThirdParty()) 
					   {
						   valid = false;
						   CAFLog.error("name flagged as third party and third party parameters rejection enabled");
					   }

					   if (valid) 
					   {
						   ruleSignOverride = rule.getSignOverride();

						   if (ruleSignOverride != null) 
						   {
							   String unwrapContextId = requestObject.getUnwrapContextId();
							   // The override is active when the unwrapped context id equals the
							   // rule's override value or is "ans"; without a context id it is
							   // never active.
							   signOverrideActive = ((unwrapContextId != null) && (ruleSignOverride.equals(unwrapContextId)));
							   if (!signOverrideActive) 
							   {
								   signOverrideActive = ((unwrapContextId != null) && ("ans".equals(unwrapContextId)));
							   }

							   if (CAFLog.isTracingEnabled) 
							   {
								   String msg = "variable flagged for potential signature override";
								   CAFLog.trace(msg, "rule sign override", ruleSignOverride, "context id component",
										   unwrapContextId, CAFLog.DEBUG, CAFLog.RULE);
								   CAFLog.trace(msg, "override active", String.valueOf(signOverrideActive),
										   CAFLog.DEBUG, CAFLog.RULE);
							   }
						   }

						   boolean sign = rule.getSign();
						   // Signing is requested only for non-empty values and only when no
						   // override is active.
						   if (!signOverrideActive && sign && valData.value.length() > 0) 
						   {
							   valData.sign = true;
						   }
					   }
				   }

				   if (valid && !checkSignature) 
				   {
					   // Runs even when no rule was found, so an unknown variable is still checked
					   // against the global rejection pattern.
					   if (!isElementValid(valData, rule, requestObject)) 
					   {
						   valid = false;
					   }
				   }

				   if (!valid && dynamicVar.value) 
				   {				        	  
					   StringBuffer matchedPatternName = new StringBuffer(256);
					   // The lookup is repeated only to recover the matched pattern name for the
					   // error log; the rule it returns is not used afterwards.
					   rule = lookupDynamicVariable(decName_lc, matchedPatternName);				    	   
					   CAFLog.error("Dynamic sub-variable pattern match", "pattern name", matchedPatternName.toString());
				   }
			   }
		   }
		     

		  return valid;
   
		} catch (Exception e) 
		{
			CAFLog.error("is variable valid failed", "name", valData.name, "value", valData.value);
			throw new CAFRuleException(e, CAFRuleException.IS_VARIABLE_VALID_FAILED);
		}

	}


	/**
	 * API counterpart of isVariableValid. It repeats the same name fallbacks inline but applies
	 * only the third-party check before isElementValidApi, with no POST-only, context id or
	 * signing steps.
	 */
	public static boolean isVariableValidApi(CAFValidationData valData) throws CAFException
	{
	   try  
	   {
		   boolean valid = true;
           
		   if ( !CAFConfig.m_validationEnabled)
			   return valid;

		   boolean dynamicVar = false;
           
		   if (CAFConfig.m_validationEnabled)
		   {
			   if (m_variables != null)
			   {
		           
				   String decName_lc = valData.name.toLowerCase();
		           
				   CAFValidationRule rule = m_variables.get(decName_lc);
				   // Lookup failed for rule name variable, try substitute name
				   if (rule == null)
				   {
					   String subName = null;
					   if (decName_lc.startsWith("o_")) 
					   {
						   subName = decName_lc.substring(2); 
					   } 
					   else if (decName_lc.startsWith("m_pc_n_")) 
					   {
				       
						   // Lookup failed for request attribute m_pc_n_*, try m_pc_a_*
						   subName = "m_pc_a_";	
						   subName = subName + decName_lc.substring(7);		    	     
					   }
				    
					   if (subName != null)
					   {
						   rule = m_variables.get(subName);

						   if (CAFLog.isTracingEnabled) 
						   {
							   CAFLog.trace("rule name substitution", "original name", decName_lc, "substituted name", subName,
									   CAFLog.INFO, CAFLog.RULE);
						   } 
		            
						   // hook for dynamic attributes 
						   if (rule == null)
						   {
							   rule = lookupDynamicVariable(subName, null); // possibly dynamic variable
							   if (rule != null) 
							   {
								   dynamicVar = true;
							   }
						   }
					   }
				    
					   // final check for o_name or m_pc_n_* if substitute lookup failed
					   if (rule == null)
					   {
						   rule = lookupDynamicVariable(decName_lc, null);	// possibly dynamic variable
						   if (rule != null)
						   {
							   dynamicVar = true;
						   }		    	     
					   }                   	    	    
				   }
				   
				   if (valid && rule != null && CAFConfig.m_tpParametersBlocked && rule.getThirdParty()) 
				   {
					   valid = false;
					   CAFLog.error("name flagged as third party and third party parameters rejection enabled");
				   }					   

				   
				   // Called even when the third-party check has already failed, so substitution
				   // may still rewrite valData.value; its result can only turn valid to false.
				   if (!isElementValidApi(valData, rule)) 
				   {
					   valid = false;
				   }

				   if (!valid && dynamicVar) 
				   {				        	  
					   StringBuffer matchedPatternName = new StringBuffer(256);
					   rule = lookupDynamicVariable(decName_lc, matchedPatternName);				    	   
					   CAFLog.error("Dynamic sub-variable pattern match", "pattern name", matchedPatternName.toString());
				   }
				   
			   }
		   }
		     

		  return valid;
   
		} catch (Exception e) 
		{
			CAFLog.error("is variable valid failed", "name", valData.name, "value", valData.value);
			throw new CAFRuleException(e, CAFRuleException.IS_VARIABLE_VALID_FAILED);
		}

	}

	
   
    /**
     * Cookies use only an exact match on the lowercased name, with no fallbacks. A null request
     * object is passed on to the rule's isValueValid. An unknown cookie is checked only against
     * the global rejection pattern.
     */
    public static boolean isCookieValid(CAFValidationData valData, CAFRequestObject requestObject) throws CAFException
	{
	   try
	   {
		  boolean valid = true;
			   
		  if (CAFConfig.m_validationEnabled)
		  {
			  if (m_cookies != null)
			  {
				  CAFValidationRule rule = m_cookies.get(valData.name.toLowerCase());
		    	  
				  if (!isElementValid(valData, rule,null))
				  {
					  valid = false;
				  }
				  
				  if (valid == false)
				  {
					  CAFLog.error ("invalid cookie", "value", valData.value);
					  CAFLog.error("invalid cookie", "name", valData.name, "value", valData.value);
				  }		    	  			  
			  
			  }
		  }
		    
		  return valid;
		
	   } catch (Exception e)
	   {
		   throw new CAFRuleException(e, CAFRuleException.IS_COOKIE_VALID_FAILED);
	   }
			
	}
	
	
    /**
     * Applies each XML rule's XPath to a DOM4J document and validates the text of each selected
     * element, stopping at the first failure. Envelopes of other types, and an empty rule list,
     * return true without checks.
     */
    public static boolean validateDocument( BIBusEnvelope envelope, CAFRequestObject requestObject ) throws CAFException
    {
    	 try  
  	   	{
    		boolean valid = true;
    		if(envelope instanceof Dom4jEnvelope)
    		{
       	   		Document doc = envelope.getAsDocument();
       	   		
       	   		if (!m_xmlRules.isEmpty())
       	   		{
       	   			// One CAFValidationData is reused for every element and reset before each use,
       	   			// so no value or flag carries over.
       	   			CAFValidationData valData = new CAFValidationData();

       	   			Iterator<CAFValidationRule> i =  m_xmlRules.iterator();
       	   			while(valid && i.hasNext())
       	   			{
  	   					CAFValidationRule rule = i.next();

  	   					String xpath = rule.getXpath();

  	   					List elements = doc.selectNodes(xpath);
  	   					if (elements != null)
  	   					{
  	   						Iterator j = elements.iterator();
  	   						while(valid && j.hasNext())
  	   						{
  		   						// The cast requires each rule's XPath to select elements; any
  		   						// other node type throws and is rethrown as
  		   						// VALIDATE_AND_UPDATE_DOC_FAILED.
  		   						Element element = (Element) j.next();
   								valData.reset();
  		   						valData.name = element.getName();
  		   						valData.value = element.getText();

  		   						if (!isElementValid(valData, rule, requestObject))
  		   						{
  		   							valid = false;
  		   						}  		   					

  	   						}  
  	   					}

       	   			}  
       	   		}

    		}
  	   		 return valid;  		
  	   	} catch (Exception e)
  	   	{
  	   		throw new CAFRuleException(e, CAFRuleException.VALIDATE_AND_UPDATE_DOC_FAILED);
  	   	}
	  
	    
    }
    
    
    /**
     * True once any cookie rule has been loaded.
     */
    public static boolean cookieRules()
    {
    	return m_cookieRules;
    }

}
