/*
 * Presents a byte array, an empty buffer or any InputStream as a servlet input stream, with each
 * overridden method delegating to the single wrapped stream. The no-argument constructor gives a
 * stream whose reads return -1 at once. The InputStream constructor wraps the given stream
 * directly, so reads advance it and close closes it.
 */
package com.norbevia.caf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

public class CAFServletInputStream extends ServletInputStream
{
  private InputStream m_bis = null;
  
  public CAFServletInputStream()
  {
    byte[] array = new byte[0];
    m_bis = new ByteArrayInputStream(array,0,0);
  }
  
  public CAFServletInputStream(byte[] bytes)
  {
    m_bis = new ByteArrayInputStream(bytes);
  }
  
  public CAFServletInputStream(InputStream is)
  {
    m_bis = is;
  }
  
  
  
  public int read() throws IOException
  {
    return m_bis.read();
  }
  
  
  public int read(byte[] b) throws IOException
  {
    return m_bis.read(b);
  }
  
  
  public int read(byte[] b,int off,int len) throws IOException
  {
    return m_bis.read(b,off,len);
  }
  
  
  public int available() throws IOException
  {
    return m_bis.available();
  }
  
  
  public boolean markSupported()
  {
    return m_bis.markSupported();
  }
  
  
  public void mark(int readlimit)
  {
    m_bis.mark(readlimit);
  }
  
  
  public long skip(long n) throws IOException
  {
    return m_bis.skip(n);
  }
  
  
  public void reset() throws IOException
  {
    m_bis.reset();
  }
  
  
  public void close() throws IOException
  {
    m_bis.close();
  }
}
