/*
 * Routes the response body through a CompressedServletOutputStream and advertises gzip, unless a
 * Content-Encoding header was already set, in which case bytes go straight to the wrapped
 * response. The header setters watch for Content-Encoding, which marks the body as already
 * encoded, and they drop Content-Length. The output stream is created on first request and reused
 * after that. getWriter layers a PrintWriter over that same stream, so a caller gets either the
 * writer or the raw stream, never both. close() or flushBuffer() pushes buffered data through to
 * the wrapped response.
 */
package com.ibm.bi.platform.commons.web;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wraps response to enable compression
 * 
 */
public class CompressedServletResponseWrapper extends HttpServletResponseWrapper {

    private ServletOutputStream cos = null;
    private PrintWriter writer = null;
    /**
     * Set by any Content-Encoding header passing through addHeader or setHeader. It only matters
     * if set before the first getOutputStream call, because the stream choice is fixed once cos
     * exists.
     */
    private boolean isAlreadyCompressed = false;
    
    public CompressedServletResponseWrapper(HttpServletResponse response) throws IOException {
        super(response);
    }

    /**
     * The writer is closed first so characters still buffered in its encoder reach cos before the
     * stream itself is closed.
     */
    public void close() throws IOException {
        if (null != writer) {
            writer.close();
            writer = null;
        }
        if (null != cos) {
            cos.close();
            cos = null;
        }
    }
    
    public void flushBuffer() throws IOException {
        if (null != writer) {
            writer.flush();
        }
        if (null != cos) {
            cos.flush();
        }
    }

    public ServletOutputStream getOutputStream() throws IOException {
        if (null != writer) {
            throw new IllegalStateException("Could not create ServletOutputStream because PrintWriter was already created");
        }
        if (null == cos) {
            // The setHeader call below also flips isAlreadyCompressed, but cos is assigned right
            // after, so later calls never reach this branch again.
            if (!isAlreadyCompressed) {
                setHeader("Content-Encoding", "gzip");
                setHeader("X-Compressed-By", "BICompressionFilter");
                cos = new CompressedServletOutputStream(getResponse().getOutputStream());
            } else {
                // if already compressed, feed content straight to response output stream
                cos = getResponse().getOutputStream();
            }
        }
        return cos;
    }

    public PrintWriter getWriter() throws IOException {
        // Both null-checks are needed: writer null with cos set means the caller already took the
        // raw stream.
        if ((null == writer) && (null != cos)) {
            throw new IllegalStateException("Could not create PrintWriter because ServletOutputStream was already created");
        }
        if (null == writer) {
            // Assigning cos here means any later getOutputStream call throws, because writer is no
            // longer null.
            cos = getOutputStream();
            // Characters are encoded with the wrapped response's character encoding before they
            // reach the stream.
            writer = new PrintWriter(new OutputStreamWriter(cos, getResponse().getCharacterEncoding()));
        }
        return writer;
    }

    /**
     * Ignored in both modes, so no declared length reaches the wrapped response through this
     * wrapper; the header methods below drop Content-Length the same way.
     */
    public void setContentLength(int len) {
        // ignore
    }

    @Override
    public void addHeader(String name, String value) {
        if ("Content-Encoding".equals(name)) {
            isAlreadyCompressed = true;
        } else if ("Content-Length".equals(name)) {
            return;
        }
        super.addHeader(name, value);
    }

    @Override
    public void setHeader(String name, String value) {
        if ("Content-Encoding".equals(name)) {
            isAlreadyCompressed = true;
        } else if ("Content-Length".equals(name)) {
            return;
        }
        super.setHeader(name, value);
    }

}
