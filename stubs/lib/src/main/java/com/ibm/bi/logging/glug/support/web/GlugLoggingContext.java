/*
 * Stand-in for the platform's logging library: puts the request's transaction (the rootID of
 * its X-CA-Transaction header) into the slf4j MDC as "transaction", and takes it out again.
 */
package com.ibm.bi.logging.glug.support.web;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.spi.MDCAdapter;

import com.ibm.bi.logging.glug.support.BITransactionHeader;

public class GlugLoggingContext {

    public static final String TRANSACTION = "transaction";

    public static void setupContext(HttpServletRequest request, MDCAdapter mdc) {
        String header = request.getHeader(BITransactionHeader.NAME);
        if (header != null) {
            mdc.put(TRANSACTION, new BITransactionHeader(header).getRootID());
        }
    }

    public static void clearContext(MDCAdapter mdc) {
        mdc.remove(TRANSACTION);
    }
}
