/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: hands on to commons-collections4.
 */
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isNotEmpty(Collection<?> collection) {
        return org.apache.commons.collections4.CollectionUtils.isNotEmpty(collection);
    }
}
