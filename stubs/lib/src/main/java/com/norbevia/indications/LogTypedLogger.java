/*
 * Stand-in for the logging framework's typed logger, which is not available here:
 * indications are written to slf4j. Trace loggers (names starting "Trace.") log at trace
 * level below 30000 and at debug level from 30000; audit loggers log a "Failure" at error
 * level, anything from 40000 at warn level and the rest at info level.
 */
package com.norbevia.indications;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogTypedLogger {

    private final Logger logger;
    private final boolean trace;

    private LogTypedLogger(String name) {
        logger = LoggerFactory.getLogger(name);
        trace = name.startsWith("Trace.");
    }

    public static LogTypedLogger getInstance(String name, Class<?> indicationType) {
        return new LogTypedLogger(name);
    }

    public boolean isEnabled(int level) {
        if (trace) {
            return level >= 30000 ? logger.isDebugEnabled() : logger.isTraceEnabled();
        }
        return level >= 40000 ? logger.isWarnEnabled() : logger.isInfoEnabled();
    }

    public void log(LogAuditIndication indication) {
        String line = indication.getOperation() + ": " + indication.getLogData();
        if (indication instanceof LogAuditAccessIndication && "Failure".equals(((LogAuditAccessIndication) indication).getStatus())) {
            logger.error(line);
        } else if (indication.getLevel() >= 40000) {
            logger.warn(line);
        } else {
            logger.info(line);
        }
    }

    public void log(LogTraceIndication indication) {
        if (indication.getLevel() >= 30000) {
            logger.debug(indication.getMessage());
        } else {
            logger.trace(indication.getMessage());
        }
    }
}
