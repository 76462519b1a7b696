// Stand-in for the platform's logging library: creates the loggers.
package com.draleto.base.log;

public final class BaseLoggerFactory {

    private BaseLoggerFactory() {
    }

    public static BaseLogger getLogger(Class<?> type) {
        return new BaseLogger(type);
    }
}
