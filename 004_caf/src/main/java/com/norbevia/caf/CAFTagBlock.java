package com.norbevia.caf;

import com.norbevia.caf.common.CAFException;
import com.norbevia.caf.logging.CAFLog;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A protection block holds the text and nested blocks between "__cafstart_" and "__cafend__", plus
 * the actions applied to their combined output.
 */
class CAFTagBlock
	implements CAFBlock
{
	
	protected static final int eUnknown  = 0;
	protected static final int eOpenTag  = 1;
	protected static final int eText	 = 2;	
	protected static final int eCloseTag = 3;
	protected static final int eEOI		 = 4;
	
	private static final String	AFPROTECT_COMMON_PART = "__caf";
	private static final String	AFPROTECT_START_PART  = "start_";
	private static final String	AFPROTECT_END_PART    = "end__";
	private static final String	AFPROTECT_OPEN    = AFPROTECT_COMMON_PART+AFPROTECT_START_PART;
	private static final String	AFPROTECT_CLOSE    = AFPROTECT_COMMON_PART+AFPROTECT_END_PART;
	
	String m_s;
	ArrayList m_childBlocks = new ArrayList(); /* list of other protector tag blocks and text blocks */
	Vector m_actions = null; /* actions */
	Vector m_values = null; /* values */
	
	CAFTagBlock(String s, Vector actions, Vector values) 
	{
		m_s = s;
		m_actions = actions;
		m_values = values;
	}
	
	/**
	 * Only direct children are checked, not deeper levels.
	 */
	public boolean hasProtectionBlock() 
	{
		for (int i = 0; i < m_childBlocks.size(); i++)
		{  
			if (m_childBlocks.get(i) instanceof CAFTagBlock)
				return true;	
		}
		return false;
	}

	/**
	 * method to protect the contents
	 */
	public String protect(CAFIActionHandler actionHandler, CAFActionHandlerData ahd)
		throws CAFException
	{
		StringBuffer s = new StringBuffer();
		
		// check each child block to see whether it needs to be protected
		for (int i = 0; i < m_childBlocks.size(); i++) 
		{
			CAFBlock b = (CAFBlock) m_childBlocks.get(i);		
			
			// get the return value from the child block
			s.append(b.protect(actionHandler,ahd));
		}

		// Children are concatenated in order first, so an outer block's actions apply to the
		// already protected inner output. Without actions the text passes through unchanged.
		if (m_actions != null && m_actions.size() > 0)
			return actionHandler.doActions(s.toString(),m_actions,m_values,ahd);
		else
			return s.toString();
	}

	/**
	 * Reads action_value pairs after an open tag until a double underscore. For "enc_html__body"
	 * it adds action "enc" and value "html" and returns the index of "body". No underscore after
	 * an action throws code 2. A value with no following underscore runs to the end of s, and
	 * endIdx is returned.
	 */
	public static int parseActions(String s, 
								   int startIdx, 
								   int endIdx, 
								   Vector actions,
								   Vector values, 
								   CAFParseContext ctx)
		throws CAFProtectorException
	{
		while (true)
		{
			int idx = s.indexOf('_',startIdx);		
			
			if (idx == -1)
				throw new CAFProtectorException(CAFProtectorException.PARSING_OUTOFBOUNDS);
				
			String action = s.substring(startIdx,idx);
			
			actions.add(action);
			startIdx = idx+1;
			
			idx = s.indexOf('_',startIdx);
			
			if (idx == -1)
			{
				String value = s.substring(startIdx);
				values.add(value);
				startIdx = endIdx;
				break;
			}
			else
			{
				String value = s.substring(startIdx,idx);
				values.add(value);
				startIdx = idx+1;
			}
			 
			if (s.charAt(startIdx) == '_')
			{
				startIdx++;
				break;
			}
		}
		return startIdx;
	}
	
	/**
	 * helper function to retrieve the next tag from a string
	 * 
	 * a tag is either an open tag or a close tag, both start with __caf
	 * 
	 * @param s current string
	 * @param startIdx starting index
	 * @param endIdx ending index
	 * @param ctx current context
	 * @return the ending index of the returned token
	 * @throws CAFException
	 */
	private int nexttag(String s, 
						int startIdx, 
						int endIdx, 
						CAFParseContext ctx) 
		throws CAFException
	{	
		// One-token lookahead: a tag found after leading text is remembered here and returned on
		// the next call.
		if (ctx.m_nexttoken != eUnknown)
		{
			ctx.m_token = ctx.m_nexttoken;
			ctx.m_nexttoken = eUnknown;
			return ctx.m_nextindex;		
		}
	
		ctx.m_token = eUnknown;
		
		int tagidx = startIdx;
		
		while (tagidx < endIdx)
		{
			tagidx = s.indexOf(AFPROTECT_COMMON_PART,tagidx);
		
			/* no tags present in the input string ?*/
			if (tagidx == -1 || (tagidx +AFPROTECT_COMMON_PART.length() >= s.length()))
				break; 
		
		
			// The character after "__caf" selects open or close. Any other "__caf" is passed over
			// and stays part of the text.
			if (s.charAt(tagidx+AFPROTECT_COMMON_PART.length()) == 's' && 
				s.startsWith(AFPROTECT_START_PART , tagidx + AFPROTECT_COMMON_PART.length()))
			{
				ctx.m_token = eOpenTag;
				break;
			}
			else if (s.charAt(tagidx+AFPROTECT_COMMON_PART.length()) == 'e' && 
				s.startsWith(AFPROTECT_END_PART , tagidx + AFPROTECT_COMMON_PART.length()))
			{
				ctx.m_token = eCloseTag;
				break;
			}
			tagidx+=AFPROTECT_COMMON_PART.length();
		}
		
	
		if (ctx.m_token == eUnknown)
		{
			ctx.m_token = eText;
			return endIdx; //return the length of the current string	
		}
		
		else if (tagidx == startIdx)
			return tagidx + (ctx.m_token == eOpenTag ? AFPROTECT_OPEN.length() : AFPROTECT_CLOSE.length());
			

		else /* found a tag, but there is text before the tag so return text first */
		{
			//save state
			ctx.m_nexttoken = ctx.m_token; 
			// Return the text first, ending at the tag. The index just past the tag is kept for
			// the next call.
			ctx.m_nextindex = tagidx + (ctx.m_nexttoken == eOpenTag ? AFPROTECT_OPEN.length() : AFPROTECT_CLOSE.length());
			ctx.m_token = eText;
			return tagidx;
		}
	}
	
	/**
	 * build a tree of tag and text blocks from the string.
	 * 
	 * @param s current strang
	 * @param startIdx current starting index
	 * @param endIdx current ending index
	 * @param ctx current context
	 * @return ending index in the string
	 * @throws CAFException
	 */
	public int parse(String s, 
					 int startIdx, 
					 int endIdx, 
					 CAFParseContext ctx)
		throws CAFException
	{
		while ( startIdx < endIdx )
		{
			int nextIdx = nexttag(s,startIdx,endIdx,ctx);

			switch (ctx.m_token)
			{
				case eOpenTag:
				{
					CAFLog.trace("parse() - open tag","start",String.valueOf(startIdx),"end",String.valueOf(endIdx),CAFLog.DEBUG,"protector");
					// Each open tag pushes a state. The nested parse returns after its matching
					// close tag, and parsing resumes there.
					ctx.m_states.push(new Integer(eOpenTag));
						
					Vector actions = new Vector();
					Vector values = new Vector();
					startIdx = parseActions(s,nextIdx,endIdx,actions,values,ctx);

					CAFTagBlock b = new CAFTagBlock(s,actions,values);	
					m_childBlocks.add(b);
					
					startIdx = b.parse(s,startIdx,endIdx,ctx);
					break;
				}
				case eText: 
				{
					m_childBlocks.add(new CAFTextBlock(s,startIdx,nextIdx));	
					startIdx = nextIdx;
					break;
				}
				case eCloseTag: /* close tag ends the state - return from the parse method */
				{
					// A close tag with no pending open tag throws code 6.
					if (ctx.m_states.empty())
					{
						/* too many close tags */
						throw new CAFProtectorException(CAFProtectorException.PARSING_CLOSETAG_UNEXPECTED);
					}
					
					Integer sv = (Integer) ctx.m_states.peek();
					
					/* it is not expected to have a close tag */
					if (sv.intValue() != eOpenTag)
					{
						throw new CAFProtectorException(CAFProtectorException.PARSING_CLOSETAG_UNEXPECTED);
					}
					/* pop the matching open tag state */
					ctx.m_states.pop();
					return nextIdx;
				}
				case eEOI:
				{
					startIdx = nextIdx;
					break;
				}
				default:
					/* this should never happen */
					throw new CAFProtectorException(CAFProtectorException.PARSING_UNKNOWN_TOKEN);
			}
		}
		
		// Reaching endIdx while an open tag is still pending throws code 5. This check also runs
		// in nested calls.
		if (!ctx.m_states.empty())
		{
			/* opening tag without the close tag */
			throw new CAFProtectorException(CAFProtectorException.PARSING_CLOSETAG_MISSING);
		}
		
		return startIdx;
	}
}
