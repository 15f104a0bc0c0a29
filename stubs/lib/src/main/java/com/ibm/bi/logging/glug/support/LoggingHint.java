/* Stand-in for the platform's logging library: hints written to slf4j. */
package com.ibm.bi.logging.glug.support;

import org.slf4j.LoggerFactory;

public class LoggingHint {

    public static void thatReadyToProcessRequests() {
        LoggerFactory.getLogger(LoggingHint.class).info("ready to process requests");
    }
}
