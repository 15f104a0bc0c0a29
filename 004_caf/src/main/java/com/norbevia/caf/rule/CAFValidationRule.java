/*
 * Builds one validation rule from an XML element with StAX and checks input values against it.
 * Attributes of the element set the name, xpath, type, length limit, flags and an optional
 * reflective validation function. Child elements become an ordered list of patterns, with override
 * patterns at the front, and checkRuleType then appends built-in patterns and default limits for
 * the declared type. isValueValid walks that list, where the first matching accept pattern or any
 * matching reject pattern decides, and then runs URL, JSON or function checks. The static
 * postCheck and jsonValidate helpers look up named patterns in CAFPatternCache.
 */
package com.norbevia.caf.rule;

import com.norbevia.caf.CAFPatternCache;
import com.norbevia.caf.CAFRequestObject;
import com.norbevia.caf.CAFValidator;
import com.norbevia.caf.common.CAFBooleanHolder;
import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.common.CAFGlobals;
import com.norbevia.caf.common.CAFUtil;
import com.norbevia.caf.common.CAFValidationData;
import com.norbevia.caf.logging.CAFLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class CAFValidationRule
{
 
    /**
     * Default length limit for url, postcheck and searchpath rules when no maxlen attribute was
     * given: 16 * 2048 = 32768 characters.
     */
    static final int    m_MAX_URL_SIZE      = 32768; //16 * 2048

    private String m_name             = null;
    private String m_xpath            = null;
    private String m_type             = null;

    /**
     * Order matters because the first match decides. _parse pushes override patterns to the front
     * and appends the rest, and checkRuleType appends the built-in type patterns at the end.
     */
    private LinkedList<CAFPattern> m_patterns = new LinkedList<CAFPattern>();
    private String   m_validChars       = null;
    /**
     * Integer.MAX_VALUE marks "no maxlen attribute", and checkRuleType tests for it before
     * applying a per-type default.
     */
    private int      m_maxLen           = Integer.MAX_VALUE;
    private boolean  m_sign             = false;
    private boolean  m_thirdParty       = false;
    /**
     * Resolved by name on CAFValidationFunction and invoked with a null receiver, so the target
     * must be a static method taking (CAFValidationData, CAFValidationRule, CAFRequestObject) and
     * returning Boolean.
     */
    private Method   m_validationFunction = null;
    private boolean  m_postOnly         = false;
    private String   m_contextIdPattern = null;
    private String   m_signOverride     = null;

    /**
     * Shared by all rules and compiled lazily by initJSONPatterns on the first jsonValidate call,
     * so these stay null until then.
     */
    private static Pattern jsonIconField = null;
    private static Pattern jsonFactionField = null;
    private static Pattern emptyJSON = null;

    /**
     * Sorts the value into the first matching category (JavaScript, absolute URL, slash-slash URL,
     * relative URL) and applies that category's check. A value that matches none is rejected, and
     * a failed pattern lookup is logged and also gives false.
     */
    public static boolean postCheck(String patternName, String value) throws CAFException
    {
        boolean res = false;
        try
        {
            StringBuffer htmlUnescapeVal = new StringBuffer(); 
            // htmlDecode reports whether anything was decoded, and the decoded text is used only
            // then. It feeds the backURL and JavaScript checks, while the URL categories below
            // test the raw value.
            boolean decoded = CAFUtil.htmlDecode(value.toCharArray(), htmlUnescapeVal); 
            String checkValueString = value; 
            if (decoded) 
            { 
                checkValueString = htmlUnescapeVal.toString(); 
            }

            // Only rules named backURL get this extra rejection, and it runs before any category
            // is chosen.
            if (isInvalidBackUrl(patternName, checkValueString)) return false; 

            // A JavaScript-looking value passes only if it also matches the jsExceptions pattern.
            if (checkPattern("categoryJS", checkValueString))
            {
                res = checkPattern("jsExceptions", checkValueString); 
            }
            else if (checkPattern("categoryAbsURL", value))
            {
                if (checkPattern("backSlashedAbsURL", value))
                {
                    value = value.replaceFirst("\\\\\\\\", "//");
                }
                res = checkAbsURL(value);
            }
            else if (checkPattern("categorySlashSlashURL", value))
            {
                value = value.replaceFirst("^(\\\\|/)+","//");
                value = value.replace("\\", "/");
                value = "http:" + value;
                res = checkAbsURL(value);
            }
            else if (checkPattern("relativeurl", value)) //known good inputs
            {
                // Relative URLs pass without any host check.
                res = true;
            }
            else //unexpected 
            {
                // res is still false here, so an uncategorised value is rejected.
                CAFLog.error("postCheck did not find a category","name", patternName);
            }
        }
        catch (CAFRuleException e) 
        {
            CAFLog.error("postCheck failed.", "name", patternName);
        }
        catch (CAFException e)
        {
            CAFLog.error("postCheck failed lower level check."); //no name
        }
        return res;
    }

    /**
     * True only when the pattern name equals backURL, ignoring case, and the value matches
     * type_url_reject. Every other name gives false without a lookup.
     */
    private static boolean isInvalidBackUrl(String patternName, String checkValueString) throws CAFException
    {

        boolean result = false; 
        try 
        { 
            if (patternName != null && patternName.equalsIgnoreCase("backURL")) 
            {
                result = checkPattern("type_url_reject", checkValueString); 
            } 
        } 
        catch (CAFException e) 
        { 
            CAFLog.error("Unexpected CAFException in CAFValidationRule.isInvalidBackUrl"); 
            throw e; 
        } 
        return result; 
    }

    private static boolean checkAbsURL(String value) throws CAFException
    {
            // Syntax is checked first, and the host-domain check runs only for values that pass
            // it.
            boolean res = checkPattern("absURL", value);
            if (res)
            {
                res = CAFValidator.checkURLHostDomain(value);
            }
        return res;
    }

    private static void initJSONPatterns()
    {
        // Both named regexes are looked up on every call, but each field is compiled only while it
        // is still null.
        String jsonIconFieldRegex = CAFPatternCache.getNamedPattern("jsoniconfield");
        String jsonfActionFieldRegex = CAFPatternCache.getNamedPattern("jsonfactionfield");
        
        if(jsonIconField == null)
	    jsonIconField = Pattern.compile(jsonIconFieldRegex);

        if(jsonFactionField== null)
            jsonFactionField = Pattern.compile(jsonfActionFieldRegex);
        if(emptyJSON==null )   
            emptyJSON = Pattern.compile("while\\(1\\);/\\*\\[\\]");
    }

    /* JSON field name:  getJsonIconField and getJsonFactionField
       JSON field value: json
    */
    private static boolean jsonFieldValidate(String patternName, Matcher fieldMatcher) throws CAFException
    {
        boolean fieldRes = true;

        while (fieldRes && fieldMatcher.find()) 
        {               
            String fieldValue = fieldMatcher.group(1);
            fieldRes = postCheck(patternName, fieldValue);
            CAFLog.warn("HSC JSON - found field:" + fieldValue);
        }
        return fieldRes;
    }



    /**
     * Accepts a reply that carries the empty marker and neither field pattern. Otherwise every
     * icon field value and then every f:action field value must pass postCheck.
     */
    public static boolean jsonValidate(String patternName, String value) throws CAFException
    {
        boolean res = false;
        boolean iconRes = true;
        boolean fActionRes = true;

        initJSONPatterns();
        
        // get the icon and f:action fileds
        Matcher iconMatcher = jsonIconField.matcher(value);
        Matcher fActionMatcher = jsonFactionField.matcher(value);

        Matcher emptyMatcher = emptyJSON.matcher(value);
        // The && short-circuits, so the field matchers are advanced only when the empty marker is
        // present.
        if(emptyMatcher.find() && !iconMatcher.find() && !fActionMatcher.find())
        {
           CAFLog.warn("JSON icon field is empty.");
           return true;
        }
        // The find calls above may have moved these matchers past their first match. Resetting
        // restarts them so jsonFieldValidate sees every field.
        iconMatcher.reset();
        fActionMatcher.reset();
        
        // validate those fileds: icon field and f:action field
        iconRes = jsonFieldValidate(patternName, iconMatcher);
            
        // f:action fields are checked only when all icon fields passed. Otherwise fActionRes keeps
        // its true start value and the result is decided by iconRes alone.
        if(iconRes)
        {
            fActionRes = jsonFieldValidate(patternName, fActionMatcher);
        }

        if(iconRes && fActionRes)
        {
            res = true;
        } 
        return res;
    }
    /* JSON field name:  getJsonIconField and getJsonFactionField
       JSON field value: json
    */
    private static String extractJsonField(Matcher matcher) throws CAFException
    {
        String fieldValue = null;

        if (matcher.find()) 
        {               
            for (int i = 1; i < matcher.groupCount(); i++) {
              if (matcher.group(i) != null) {
                fieldValue = matcher.group(i);
              }
            }            
        }
        else
        {
            CAFLog.warn("extractJsonField matcher 'find' did not succeed.");
        }
        return fieldValue;
    }
    /**
     * Resolves a pattern name through CAFPatternCache and matches the value against it. An unknown
     * name is logged and throws REFERENCE_TO_UNKNOWN_PATTERN instead of returning false.
     */
    private static boolean checkPattern(String patternName, String value) throws CAFException
    {
        boolean res = false;
 
        String strPattern = CAFPatternCache.getNamedPattern(patternName);
        if (strPattern == null)
        {
            CAFLog.error("reference to unknown pattern","name", patternName);
            throw new CAFRuleException(CAFRuleException.REFERENCE_TO_UNKNOWN_PATTERN);
        }
        res = CAFPatternCache.match(value, strPattern);

        return res;
    }


    /**
     * Rules are created only through parse.
     */
    private CAFValidationRule() {}

    /**
     * The reader must be positioned on the rule's START_ELEMENT, because its local name and
     * attributes are read from the current event.
     */
    public static CAFValidationRule parse(XMLStreamReader staxStreamReader) throws CAFException
    {
   	CAFValidationRule validationRule = new CAFValidationRule();
        validationRule._parse(staxStreamReader);
        return validationRule;
    }

    private void _parse(XMLStreamReader staxStreamReader) throws CAFException
    {
    	try
        {
            // Kept so the loop can recognise this rule's own closing tag.
            String localName = staxStreamReader.getLocalName();
            parseAttributes(staxStreamReader);                        

            while(staxStreamReader.hasNext())
            {
                int event = staxStreamReader.next();

                if (event == XMLStreamConstants.START_ELEMENT)
                {
                    // Each child start element is handed to CAFPattern.parse, and a null result
                    // ends the loop early with the patterns collected so far.
                    CAFPattern cafPattern = CAFPattern.parse(staxStreamReader);
                    if ( cafPattern != null )
                    {
                        // Override patterns go to the front so they are tried before ordinary
                        // ones. Later overrides land ahead of earlier ones: overrides A then B
                        // give the list B, A, followed by the normal patterns.
                        if (cafPattern.m_override)
                        {
                            m_patterns.addFirst(cafPattern);
                        }
                        else
                        {
                            m_patterns.add(cafPattern);
                        }
                    }
                    else
                        break;
                }
                else if ( event == XMLStreamConstants.END_ELEMENT )
                {
                    // An end tag whose local name equals the rule's own tag, ignoring case, ends
                    // the rule. Other end tags are skipped.
                    if (localName.equalsIgnoreCase( staxStreamReader.getLocalName()))
                    {
                        break;
                    }
                }
            }
            // Runs after all children are read, so built-in type patterns are appended after every
            // parsed pattern.
            checkRuleType();
        }
        catch (Exception e)
        {
            CAFLog.error("failed to parse validation rule","name", m_name);
            throw new CAFRuleException(e, CAFRuleException.VALIDATION_RULE_CONSTRUCTOR_FAILED);
        }
    }
    private void setValidationFunction(String function) throws CAFException
    {
        try
        {
            Class []args = {CAFValidationData.class, CAFValidationRule.class, CAFRequestObject.class};
            // getMethod finds only public methods with exactly this parameter list. A missing
            // method throws NoSuchMethodException, which the catch below turns into
            // INVALID_VALIDATION_FUNCTION.
            m_validationFunction = CAFValidationFunction.class.getMethod(function, args);
            if (m_validationFunction == null)
            {
                throw new CAFRuleException(CAFRuleException.INVALID_VALIDATION_FUNCTION);
            }
        }
        catch (Exception e)
        {
            CAFLog.error("Failed to load validation function","function",function);
            throw new CAFRuleException(e, CAFRuleException.INVALID_VALIDATION_FUNCTION);
        }
    }
    /**
     * Attribute names are matched case-sensitively and unknown names are ignored. The type,
     * postcheck and json attributes all write m_type, so whichever comes last in the element wins;
     * postcheck="url", for example, sets the type to url.
     */
    private void addSubRule(String attName, String attValue) throws CAFException
    {
        if (attName.equals("name"))
        {
        	m_name = attValue;
        }
        else if (attName.equals("xpath") )
        {
        	m_xpath = attValue;
        }
        else if (attName.equals("type") )
        {
            m_type = attValue;
        }
        else if (attName.equals("postcheck") )
        {
            m_type = attValue;
        }
        else if (attName.equals("json") )
        {
            m_type = attValue;
        }
        else if (attName.equals("maxlen"))
        {
        	// A non-numeric value throws NumberFormatException, which _parse wraps as a
        	// constructor failure.
        	m_maxLen = new Integer(attValue).intValue();
        }
	    else if (attName.equals("validchars") )
	    {
	       m_validChars = attValue;
        }
        else if (attName.equals("sign"))
        {
        	 // Only the exact string "true" enables a flag, so "TRUE" or "1" leave it false. The
        	 // same holds for thirdparty and postonly.
        	 m_sign = attValue.equals("true");
        }
        else if (attName.equals("thirdparty"))
       	{
            m_thirdParty = attValue.equals("true");
       	}
        else if (attName.equals("postonly"))
        {
        	m_postOnly = attValue.equals("true");
        }
        else if (attName.equals("contextidpattern"))
        {
            m_contextIdPattern = attValue;
        }
        else if (attName.equals("signoverride"))
        {
            m_signOverride = attValue;
            // The override name must pass CAFGlobals.checkComponentName, or the whole rule fails
            // to parse.
            if (!CAFGlobals.checkComponentName(m_signOverride))
            {
                throw new CAFRuleException(CAFRuleException.INVALID_SIGN_OVERRIDE);
            }
        }
        else if (attName.equals("validationfunction"))
        {
            setValidationFunction(attValue);
        }
    }

    private void parseAttributes(XMLStreamReader staxStreamReader) throws CAFException
    {
   	    int attributeCount = staxStreamReader.getAttributeCount();
        for (int k=0; k<attributeCount; ++k)
        {
            String attributeName = staxStreamReader.getAttributeLocalName(k);
            String attributeValue = staxStreamReader.getAttributeValue(k);
            addSubRule(attributeName, attributeValue);
        }
    }

    /**
     * Adds the built-in patterns and default length for the declared type. Defaults apply only
     * while maxLen is still the MAX_VALUE sentinel, except inlinespec, which always overwrites it.
     * An unknown or null type changes nothing.
     */
    private void checkRuleType() throws CAFException
    {
	   if (m_type != null)
       {
	   		if (m_type.equals("searchpath"))
            {
                // Appended last, so it is consulted only after every parsed pattern.
                CAFPattern pattern = new CAFPattern("searchpath_reject", true);
                m_patterns.add(pattern);
                if(  m_maxLen == Integer.MAX_VALUE)
                {
                    m_maxLen = m_MAX_URL_SIZE;
                }
            }
            else if (m_type.equals("url") || m_type.equals("postcheck"))
            {
                if (  m_maxLen == Integer.MAX_VALUE)
                {
                    m_maxLen = m_MAX_URL_SIZE;
                }
                // type_url is marked override but appended, not pushed to the front. For a url
                // rule with one parsed pattern P the list becomes P, type_url, type_url_reject.
                CAFPattern pattern =  new CAFPattern("type_url", false);
                // As an override, a type_url match ends the pattern walk with done = true and
                // reports overrideResult = true.
                pattern.m_override = true;
                m_patterns.add(pattern);
                pattern = new CAFPattern("type_url_reject", true);
                pattern.m_override = false;
                m_patterns.add(pattern);
            }
            else if (m_type.equals("json"))
            {
                // json values are checked by jsonValidate
            }
            else if (m_type.equals("bool"))
            {
                if (  m_maxLen == Integer.MAX_VALUE)
                {
                    // "false" has 5 characters, so 6 leaves room for one more.
                    m_maxLen = 6;
                }
                CAFPattern pattern =  new CAFPattern("type_bool", false);
                m_patterns.add(pattern);
            }
            else if (m_type.equals("uint"))
            {
                if (  m_maxLen == Integer.MAX_VALUE)
                {
                    m_maxLen = 32;
                }
                CAFPattern pattern =  new CAFPattern("type_uint", false);
                m_patterns.add(pattern);
            }
            else if (m_type.equals("int"))
            {
                if (  m_maxLen == Integer.MAX_VALUE)
                {
                    m_maxLen = 32;
                }
                CAFPattern pattern =  new CAFPattern("type_int", false);
                m_patterns.add(pattern);
            }
            else if (m_type.equals("inlinespec"))
            {
                // 16777216 = 16 * 1024 * 1024. The allowed characters are replaced by the single
                // character '~'.
                m_maxLen = 16777216; //16 MB
                m_validChars = String.valueOf(( char ) 126);	// '~'
            }
        }
    }
	 	
    /**
     * Falls back to the xpath when the rule has no name attribute, and returns null if neither is
     * set.
     */
    public String getName() {
        String res = m_name;
        if ( res == null )
        {
            res = m_xpath;
        }
        return res;
    }
	
	public String getXpath() {
	    return m_xpath;
	}
	
	public String getType() {
	    return m_type;
    }
    
	public String getValidChars() {
	    return m_validChars;
	}
	
	public boolean getSign() {
	    return m_sign;
	}
	
	public boolean getThirdParty() {
	    return m_thirdParty;
	}

	/**
	 * Applies only substitute patterns, in list order, each to the output of the previous one. A
	 * null replacement string means matches are deleted, and any failure is wrapped as
	 * APPLY_SUBSTITUTE_PATTERNS_FAILED.
	 */
	public String applySubstitutePatterns(String str) throws CAFException
    {
	    try
        {
            String res = str;
	        CAFPattern pattern = null;
            Iterator<CAFPattern> i = m_patterns.iterator();
            while ( i.hasNext() )
            {
                pattern = i.next();
    	        if (!pattern.m_substitute)
                    continue;
                res = CAFPatternCache.substitute(res, pattern.m_value, (pattern.m_substitutestr == null ? "" : pattern.m_substitutestr));
            }
            return res;
        }
        catch ( Exception e )
        {
            throw new CAFRuleException(e, CAFRuleException.APPLY_SUBSTITUTE_PATTERNS_FAILED );
        }
	}

    /**
     * Walks the non-substitute patterns in order: the first matching accept pattern makes the
     * value valid, and a matching reject pattern makes it invalid. Both end the walk, and in both
     * cases overrideResult reports that pattern's override flag. Type checks and the validation
     * function then run based on the last pattern result.
     */
    public boolean isValueValid(CAFValidationData valData, CAFBooleanHolder overrideResult, CAFRequestObject requestObject) throws CAFException
    {
    	final String TYPE_URL = "url";
    	final String TYPE_POSTCHECK = "postcheck";
        final String TYPE_JSON = "json";
        String value = null;
        String patternName = null;
        
        boolean valid = true;
  	 	boolean done = false;
        // Cleared first so the caller never sees a value left over from an earlier call.
        overrideResult.value = false;
        
        // valData.name is used as the pattern name for postCheck and jsonValidate, which is how a
        // backURL rule gets its extra rejection.
        value = valData.value;
        patternName = valData.name;
    		
    	if ( !done )
    	{
	        CAFPattern pattern = null;
            Iterator<CAFPattern> i = m_patterns.iterator();
            String strPattern = null;
            boolean result = true;
          	while ( i.hasNext() )
        	{
            	pattern = i.next();
            	
            	if (pattern.m_substitute)
                {
                    continue;
                }
            
                // Before each accept pattern, valid is reset: an empty value counts as valid and a
                // non-empty one as invalid until a pattern matches. A non-empty value that misses
                // every accept pattern therefore ends with valid = false, while reject patterns
                // leave valid unchanged.
                if (!pattern.m_reject)
                {
                    if ( value.length() == 0)
                        valid = true;
                    else
                        valid = false;
                }
                
                if (pattern.m_reference)
                {
                    result = checkPattern(pattern.m_name, value); 
                }
                else
                {
                    strPattern = pattern.m_value;
                    result = CAFPatternCache.match(value, strPattern);
                }
                
            	// An accepting match ends the walk, but done becomes true only for override
            	// patterns, so a non-override match can still be followed by type and function
            	// checks.
            	if (result && !pattern.m_reject)
                {
            	    valid = true;
            	    done = pattern.m_override;
            	    overrideResult.value = pattern.m_override;
            	    break;
            	}
                else if (result && pattern.m_reject)
                {
            		if (pattern.m_reference)
                    {
                        CAFLog.error("value matches rejection pattern","pattern name", pattern.m_name);
                    }
            		else
                    {
                        CAFLog.error("value matches rejection pattern","pattern",strPattern);
                    }
                    valid = false;
                    done = true;
                    overrideResult.value = pattern.m_override;
                    break;
                }
    	    }
	
        	// An empty value with no deciding match is valid and skips the failure logging below.
        	if ( !done && value.length() == 0)
        	{
        		valid = true;
        		done = true;
        	}
        		
			// result holds the last pattern's outcome, or true when the list had no checkable
			// pattern. The block is gated on result, not done, so it also runs after a reject or
			// override match, and its verdict then replaces valid.
			if ( result )
            {
                if (m_type != null)
                {
                    if (m_type.equals(TYPE_URL) || m_type.equals(TYPE_POSTCHECK))
                    {
                        // url and postcheck rules get the full postCheck category test, including
                        // the HTML-decoded checks.
                        valid = postCheck(patternName, value);
                        done = true;
                    }

                    if (m_type.equals(TYPE_JSON))
                    {
                        valid = jsonValidate(patternName, value);
                        done = true;
                    }
                }
                if (m_validationFunction != null) 
                {
                    try
                    {
                        Object args[] = {valData, this, requestObject};
                        Boolean res = Boolean.FALSE;
                        try
                        {
                            // Invoked with a null receiver. The returned Object is cast to
                            // Boolean, so a non-Boolean return fails with a ClassCastException
                            // that the outer catch wraps.
                            res = (Boolean)(m_validationFunction.invoke(null, args));
                        }
                        catch(InvocationTargetException e)
                        {
                            Throwable t = null;
                            try
                            {
                                t = e.getTargetException();
                            }
                            catch(Throwable t2)
                            {
                                throw new CAFRuleException(CAFRuleException.FUNCTION_RETHROW_FAILED);
                            }
                            if (t instanceof Exception) {
                                // In the case where the target exception of the invoke call
                                // is just an Exception, let the message of that exception
                                // be what gets logged AND surfaced up to the caller.  This is
                                // in contrast to the throwable case below
                                // in which case a generic error is surfaced up to the caller.
                                throw (Exception)t;
                            }
                            // Non-Exception throwables, such as Errors, have their stack trace
                            // rendered into a string for the log, and only a generic
                            // UNKNOWN_THROWABLE code is thrown.
                            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            final PrintStream ps = new PrintStream(baos);
                            t.printStackTrace(ps);
                            CAFLog.error("throwable type exception", "message", t.getMessage(), "stack", baos.toString("UTF-8"));
                            throw new CAFRuleException(CAFRuleException.UNKNOWN_THROWABLE);

                        }
                        valid = res.booleanValue();
                        done = true;
                    }
                    catch (Exception e)
                    {
                        throw new CAFRuleException(e, CAFRuleException.VALIDATION_FUNCTION_EXCEPTION);
                    }
                }
            }
        		
        	// Reached only when no decision was made and the value is invalid. Every non-reject
        	// pattern is logged, with named ones resolved to their regex, to show what the value
        	// failed to match.
        	if ( !done && !valid )
        	{
                i = m_patterns.iterator();
                while ( i.hasNext() )
		        {
			        pattern = i.next();
			        if (!pattern.m_reject)
                    {
        				if (pattern.m_reference)
                        {
	        				strPattern = CAFPatternCache.getNamedPattern(pattern.m_name);
                        }
        				else
                        {
        					strPattern = pattern.m_value;
                        }

        				CAFLog.error("value does not match pattern","pattern",strPattern);
                    }
                }
            }
    	}
		
		if (!valid)
        {
            CAFLog.error("invalid value", "decoded value", value);
        }
		
        return valid;
    }
	
    /**
     * The same pattern walk as isValueValid. The validation function is called with valData, this
     * and a null request object.
     */
    public boolean isValueValidApi(CAFValidationData valData, CAFBooleanHolder overrideResult) throws CAFException
    {
        // Unlike isValueValid, only the url type is handled here, and postcheck and json rules get
        // no type-specific check.
        final String TYPE_URL = "url";
        String value = null;
        
        boolean valid = true;
        boolean done = false;
        overrideResult.value = false;
        
        value = valData.value;        
            
        if ( !done )
        {
            CAFPattern pattern = null;
            Iterator<CAFPattern> i = m_patterns.iterator();
            String strPattern = null;
            boolean result = true;
            while ( i.hasNext() )
            {
                pattern = i.next();
                
                if (pattern.m_substitute)
                {
                    continue;
                }
                
                if (!pattern.m_reject)
                {
                    if ( value.length() == 0)
                        valid = true;
                    else
                        valid = false;
                }
                
                if (pattern.m_reference)
                {
                    result = checkPattern(pattern.m_name, value); 
                }
                else
                {
                    strPattern = pattern.m_value;
                    result = CAFPatternCache.match(value, strPattern);
                }
                
                if (result && !pattern.m_reject)
                {
                    valid = true;
                    done = pattern.m_override;
                    overrideResult.value = pattern.m_override;
                    break;
                }
                else if (result && pattern.m_reject)
                {
                    if (pattern.m_reference)
                    {
                        CAFLog.error("value matches rejection pattern","pattern name", pattern.m_name);
                    }
                    else
                    {
                        CAFLog.error("value matches rejection pattern","pattern",strPattern);
                    }
                    valid = false;
                    done = true;
                    overrideResult.value = pattern.m_override;
                    break;
                }
            }
    
            if ( !done && value.length() == 0)
            {
                valid = true;
                done = true;
            }
            
			// Runs only when the walk has not decided, and checks the host domain directly,
			// without the postCheck categories or HTML decoding.
			if ( !done && m_type != null )
            {
                if (m_type.equals(TYPE_URL))
                {
                    valid = CAFValidator.checkURLHostDomain(value);
                    done = true;
                }
            }

            // Skipped once a decision is made, so an override match or a URL check keeps the
            // function from running.
            if (!done && m_validationFunction != null) 
            {
                try
                {
                    // A null request object is passed, so functions used through this path must
                    // tolerate it.
                    Object args[] = {valData, this, null};
                    Boolean res = Boolean.FALSE;
                    try
                    {
                        res = (Boolean)(m_validationFunction.invoke(null, args));
                    }
                    catch(InvocationTargetException e)
                    {
                        Throwable t = null;
                        try {
                            t = e.getTargetException();
                        }
                        catch(Throwable t2)
                        {
                            throw new CAFRuleException(CAFRuleException.FUNCTION_RETHROW_FAILED);
                        }
                        if (t instanceof Exception) {
                            // In the case where the target exception of the invoke call
                            // is just an Exception, let the message of that exception
                            // be what gets logged AND surfaced up to the caller.  This is
                            // in contrast to the throwable case below
                            // in which case a generic error is surfaced up to the caller.
                            throw (Exception)t;
                        }
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        final PrintStream ps = new PrintStream(baos);
                        t.printStackTrace(ps);
                        CAFLog.error("throwable type exception", "message", t.getMessage(), "stack", baos.toString("UTF-8"));
                        throw new CAFRuleException(CAFRuleException.UNKNOWN_THROWABLE);

                    }
                    valid = res.booleanValue();
                    done = true;
                }
                catch (Exception e)
                {
                    throw new CAFRuleException(e, CAFRuleException.VALIDATION_FUNCTION_EXCEPTION);
                }
            }
            
            if ( !done && !valid )
            {
                i = m_patterns.iterator();
                while ( i.hasNext() )
                {
                    pattern = i.next();
                    if (!pattern.m_reject)
                    {
                        if (pattern.m_reference)
                        {
                            strPattern = CAFPatternCache.getNamedPattern(pattern.m_name);
                        }
                        else
                        {
                            strPattern = pattern.m_value;
                        }

                        CAFLog.error("value does not match pattern","pattern",strPattern);
                    }
                }            
            }
        }            
        
        if (!valid)
        {
            CAFLog.error("invalid value", "decoded value", value);
        }
        
        return valid;
    }

	/**
	 * Uses an empty name, so postCheck's backURL rejection never applies on this path.
	 */
	public boolean isValueValid(String value, CAFBooleanHolder overrideResult, CAFRequestObject requestObject) throws CAFException
    {
	    CAFValidationData valData = new CAFValidationData();
	    valData.name="";
	    valData.value=value;
	    return isValueValid(valData,overrideResult, requestObject);
	}

    /**
     * Same wrapping with an empty name, for the request-free path.
     */
    public boolean isValueValidApi(String value, CAFBooleanHolder overrideResult) throws CAFException
    {
        CAFValidationData valData = new CAFValidationData();
        valData.name="";
        valData.value=value;
        return isValueValidApi(valData,overrideResult);
    }
		
	/**
	 * Returns the same value as getMaxLen.
	 */
	public int getMaxLength() {
		return m_maxLen;
	}

    public
	boolean getPostOnly() {
		return m_postOnly;
	}

    /**
     * Returns the rule's own list, so changes made by a caller alter later validation and
     * substitution.
     */
    public LinkedList<CAFPattern> getPatterns()
    {
        return m_patterns;
    }

    /**
     * Returns the same value as getValidChars.
     */
    public String getVvalidChars()
    {
        return m_validChars;
    }

    public int getMaxLen()
    {
        return m_maxLen;
    }

    public boolean isSign()
    {
        return m_sign;
    }

    public boolean isThirdParty()
    {
        return m_thirdParty;
    }

    public Method getValidationFunction()
    {
        return m_validationFunction;
    }

    public boolean isPostOnly()
    {
        return m_postOnly;
    }

    public String getContextIdPattern()
    {
        return m_contextIdPattern;
    }

    public String getSignOverride()
    {
        return m_signOverride;
    }

    /**
     * Null until jsonValidate has run initJSONPatterns at least once, which also holds for the
     * other two JSON pattern getters.
     */
    public static Pattern getJsonIconField()
    {
        return jsonIconField;
    }

    public static Pattern getJsonFactionField()
    {
        return jsonFactionField;
    }
    
    public static Pattern getEmptyJSON()
    {
        return emptyJSON;
    }
}
