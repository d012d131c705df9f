/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: a logger that hands on to
 * SLF4J.
 */
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String format, Object... arguments) {
        logger.warn(format, arguments);
    }
}
