/*
 * Keeps process-wide caches of compiled regular expressions, keyed by their source text, and of
 * named patterns, and uses them to match, search or replace within input. Every call that needs a
 * Pattern goes through _getPattern, which compiles a pattern text on first use and reuses the
 * result afterwards. addNamedPattern stores a name-to-text entry and precompiles it, so
 * matchByPatternName can resolve the name later. Neither map is ever cleared.
 */
package com.norbevia.caf;

import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.logging.CAFLog;
import com.norbevia.caf.rule.CAFPattern;

import java.util.HashMap;
import java.util.regex.Pattern;

public class CAFPatternCache
{

    private static HashMap m_compiledPatterns = new HashMap();
    private static HashMap<String, String> m_namedPatterns = new HashMap<String, String>();

    public static void precompile(String pattern) throws CAFException

    {
        _getPattern(pattern);
    }

    public static void addNamedPattern(CAFPattern cafPattern) throws CAFException
    {
        // The name is stored before compiling, so a value that Pattern.compile rejects stays
        // registered. A repeated name replaces the earlier value.
        m_namedPatterns.put(cafPattern.m_name, cafPattern.m_value);
        precompile(cafPattern.m_value);
    }

    public static String getNamedPattern(String name)
    {
        return m_namedPatterns.get(name);
    }

    public static boolean matchByPatternName(String input, String patternName) throws CAFException
    {

        String pattern = m_namedPatterns.get(patternName);
        if (pattern == null)
        {
            CAFLog.error("invalid pattern name", "pattern name", patternName, "input", input);
            // An unknown name is logged and thrown as a firewall exception rather than returned as
            // a false match.
            throw new CAFFirewallException(CAFFirewallException.MATCH_BY_PATTERN_NAME_FAILED);
        }
        if (CAFLog.isTracingEnabled)
        {
            CAFLog.trace("matchByPatternName input= " + input + " with patternName=" + patternName + " and pattern=" + pattern, CAFLog.INFO);
        }
        return match(input, pattern);
    }

    /**
     * Synchronized on the class, so only one thread at a time runs the check, compile and store
     * sequence on the compiled-pattern map.
     */
    private static synchronized Pattern _getPattern(String pattern) throws CAFException
    {
        Pattern cPattern = (Pattern) m_compiledPatterns.get(pattern);
        if (cPattern == null)
        {
            cPattern = Pattern.compile(pattern);
            m_compiledPatterns.put(pattern, cPattern);
        }
        return cPattern;
    }

    public static boolean match(String input, String pattern) throws CAFException
    {
        Pattern p = _getPattern(pattern);
        // lookingAt anchors at the start but not the end: pattern "ab" matches "abc" but not
        // "xab".
        return p.matcher(input).lookingAt();
    }
    public static boolean find(String input, String pattern) throws CAFException
    {
        Pattern p = _getPattern(pattern);
        return p.matcher(input).find();
    }
    public static String substitute(String input, String pattern, String subStr) throws CAFException
    {
        Pattern p = _getPattern(pattern);
        // replaceAll treats $ and backslash in subStr as group references and escapes.
        return p.matcher(input).replaceAll(subStr);
    }
}
