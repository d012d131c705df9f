/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: queries on the in-memory store.
 */
package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return InMemoryStore.load(entityName, filters).length > 0;
    }
}
