/*
 * Wraps a CAFException from inside the library in a checked exception whose message is "Status
 * list: " followed by the cause's integer status list, and exposes the cause's root exception.
 */
package com.norbevia.caf;

import com.norbevia.caf.common.CAFException;

/**
 * Exception thrown by CAFLibrary methods.
 */
public class CAFLibraryException extends Exception
{
    private static final long serialVersionUID = 42L;
    
    private static final String m_STATUS_PREFIX = "Status list: ";
    private CAFException m_cause;

    CAFLibraryException(CAFException cause)
    {
        super(m_STATUS_PREFIX+ cause.getIntStatusList());
        m_cause = cause;
    }

    public Exception getRootCause()
    {
        Exception e = null;
        if (m_cause != null)
            e = m_cause.getRootCause();
        return e;
    }
 }
