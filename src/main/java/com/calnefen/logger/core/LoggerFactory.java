package com.calnefen.logger.core;

/**
 * Logger factory is used to create and return the current logger.
 */
public final class LoggerFactory {

    private static LoggerInitializer loggerInitializer;

    private static Logger logger;

    private LoggerFactory() {
    }

    /**
     * Get and return the logger.
     * If the logger has already set, this method just return the logger which has already set up
     * else, this method will find the logging properties from asset dir.
     *
     * @return logger
     */
    public static synchronized Logger getLogger() {
        // The initializer and logger are built lazily on first call, under the class lock, so
        // concurrent first calls run initialization once and see the finished instances.
        if (loggerInitializer == null) {
            loggerInitializer = LoggerInitializer.initFromProperties();
        }
        if (logger == null) {
            // The logger is cached here once it is non-null. If the config has no mode it stays
            // null, and every call re-reads it.
            logger = loggerInitializer.getLogger();
        }
        return logger;
    }
}
