/*
 * Stand-in for the platform's logging library: the X-CA-Transaction header. Its value holds
 * elements such as "rootID=<id>"; an empty one gets a new transaction "rootID=<new id>".
 */
package com.ibm.bi.logging.glug.support;

import java.util.UUID;

import org.apache.http.HeaderElement;
import org.apache.http.message.BasicHeader;

public class BITransactionHeader extends BasicHeader {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "X-CA-Transaction";

    public BITransactionHeader(String value) {
        super(NAME, value == null || value.trim().isEmpty() ? "rootID=" + UUID.randomUUID() : value);
    }

    /** @return the rootID element of the value, or the whole value when it has none */
    public String getRootID() {
        for (HeaderElement element : getElements()) {
            if ("rootID".equals(element.getName()) && element.getValue() != null) {
                return element.getValue();
            }
        }
        return getValue();
    }
}
