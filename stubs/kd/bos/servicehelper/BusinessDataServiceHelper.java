/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: new records and loads from the
 * in-memory store. Whole records are loaded; the selected properties are not narrowed.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /** Null when no record of that entity has the id. */
    public static DynamicObject loadSingle(Object pkValue, String entityName) {
        DynamicObject[] found = InMemoryStore.load(entityName, new QFilter[]{new QFilter("id", "=", pkValue)});
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return InMemoryStore.load(entityName, filters);
    }
}
