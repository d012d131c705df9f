/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: saves records in the in-memory
 * store; a new record gets its id set.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.InMemoryStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        InMemoryStore.save(dataEntities);
    }
}
