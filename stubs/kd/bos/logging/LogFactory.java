/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: gives a Log backed by SLF4J.
 */
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(LoggerFactory.getLogger(type));
    }
}
