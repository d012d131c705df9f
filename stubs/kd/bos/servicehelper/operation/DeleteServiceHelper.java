/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: deletes the records that meet
 * the filters from the in-memory store and gives their count.
 */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.InMemoryStore;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return InMemoryStore.delete(entityName, filters);
    }
}
