// Stand-in for the vendor's class of this name (README.md, "Stand-ins in stubs/").
package com.lordara.inibase.logger;

/**
 * Stand-in for the vendor's logger: hands every call on to reload4j.
 */
public class Logger {

    private final org.apache.log4j.Logger logger;

    private Logger(org.apache.log4j.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(Class cls) {
        return new Logger(org.apache.log4j.Logger.getLogger(cls));
    }

    public static Logger getLogger(String name) {
        return new Logger(org.apache.log4j.Logger.getLogger(name));
    }

    public void debug(Object msg) {
        logger.debug(msg);
    }

    public void info(Object msg) {
        logger.info(msg);
    }

    public void warn(Object msg) {
        logger.warn(msg);
    }

    public void error(Object msg) {
        logger.error(msg);
    }

    public void error(Object msg, Throwable th) {
        logger.error(msg, th);
    }

    public void fatal(Object msg) {
        logger.fatal(msg);
    }

    public void fatal(Object msg, Throwable th) {
        logger.fatal(msg, th);
    }
}
