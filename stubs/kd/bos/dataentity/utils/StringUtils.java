/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: the string checks are those of
 * commons-lang3.
 */
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
