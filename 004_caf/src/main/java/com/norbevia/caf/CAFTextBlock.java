/*
 * Represents a span of a shared string by start and end index; protecting it returns that span
 * unchanged.
 */
package com.norbevia.caf;

import com.norbevia.caf.common.CAFException;

class CAFTextBlock
	implements CAFBlock
{
	String m_s;
	public int m_startIdx = -1;
	public int m_endIdx = -1;
	
	CAFTextBlock(String s,int startIdx,int endIdx) 
	{
		m_s = s;
		m_startIdx = startIdx;
		m_endIdx = endIdx;
	}
	
	public String protect(CAFIActionHandler actionHandler, CAFActionHandlerData ahd)
		throws CAFException
	{
		return m_s.substring(m_startIdx,m_endIdx);
	}
}
