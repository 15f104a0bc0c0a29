/*
 * Captures servlet output in memory: every write and flush is forwarded to one
 * ByteArrayOutputStream created at construction, which callers read back through
 * getOutputStreamBuffer.
 */
package com.norbevia.caf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class CAFServletOutputStream
	extends ServletOutputStream
{
	private ByteArrayOutputStream m_bos = null;
	
	public CAFServletOutputStream() 
	{
		m_bos = new ByteArrayOutputStream();
	}

	public void write(int b)
		throws IOException
    {
		m_bos.write(b);
	}

	public void write(byte[] b)
		throws IOException
	{
		m_bos.write(b);
	}

	public void write( byte[] b, int off, int len )
		throws IOException
	{
		m_bos.write(b,off,len);
	}

	public void flush()
		throws IOException
	{
		m_bos.flush();
	}
		
	public ByteArrayOutputStream getOutputStreamBuffer()
	{
		// Returns the live buffer itself, so later writes still show up in it.
		return m_bos;
	}
}
