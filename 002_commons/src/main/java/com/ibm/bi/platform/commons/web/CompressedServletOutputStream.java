package com.ibm.bi.platform.commons.web;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;

/**
 * Handles gzip output to the client.
 */
public class CompressedServletOutputStream extends ServletOutputStream {
	/**
	 * For actually compressing the data
	 */
	private GZIPOutputStream gos = null;

	/**
	 * Wraps the given stream in a gzip stream
	 *
	 * @param output the normal output stream for this servlet
	 */
	public CompressedServletOutputStream(OutputStream output) throws IOException {
		gos = new GZIPOutputStream(output);
	}


	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if(gos != null) {
			gos.write(b, off, len);
		}
	}


	@Override
	public void write(byte[] b) throws IOException {
		if(gos != null) {
			gos.write(b);
		}
	}


	/**
	 * Compresses and outputs the data
	 *
	 * @param b the data to output
	 */
	@Override
	public void write(int b) throws IOException {
		if(gos != null) {
			gos.write(b);
		}
	}


	@Override
	public void flush() throws IOException {
		if(gos != null) {
			gos.flush();
		}
	}


	/**
	 * Flush the last of the compression buffer out, then close this stream and the underlying servlet output stream
	 */
	@Override
	public void close() throws IOException  {
		if(gos != null) {
			gos.close();
		}
		gos = null;
	}
}
