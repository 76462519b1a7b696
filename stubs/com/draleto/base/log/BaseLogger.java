// Stand-in for the platform's logging library: a log4j logger whose messages take
// java.text.MessageFormat arguments ({0}, {1}, ...).
package com.draleto.base.log;

import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BaseLogger {

    private final Logger logger;

    BaseLogger(Class<?> type) {
        logger = Logger.getLogger(type);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void debug(String message, Object... args) {
        log(Level.DEBUG, message, null, args);
    }

    public void info(String message, Object... args) {
        log(Level.INFO, message, null, args);
    }

    public void warn(String message, Object... args) {
        log(Level.WARN, message, null, args);
    }

    public void warn(String message, Throwable error, Object... args) {
        log(Level.WARN, message, error, args);
    }

    public void error(String message, Object... args) {
        log(Level.ERROR, message, null, args);
    }

    public void error(String message, Throwable error, Object... args) {
        log(Level.ERROR, message, error, args);
    }

    private void log(Level level, String message, Throwable error, Object[] args) {
        if (logger.isEnabledFor(level)) {
            logger.log(level, args.length == 0 ? message : MessageFormat.format(message, args), error);
        }
    }
}
