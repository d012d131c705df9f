/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: the one in-memory store behind
 * the service helpers, records by entity and id. It copies on save and on load, so a change reaches
 * the store only when saved; a new record gets the next id, and ids grow with each save.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class InMemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static long lastId;

    public static synchronized void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            if (record.getLong("id") == 0) {
                record.set("id", ++lastId);
            }
            lastId = Math.max(lastId, record.getLong("id"));
            TABLES.computeIfAbsent(record.getEntityName(), k -> new LinkedHashMap<>()).put(record.getLong("id"), record.copy());
        }
    }

    /** Copies of the entity's records that meet every filter, in the order they were first saved. */
    public static synchronized DynamicObject[] load(String entityName, QFilter[] filters) {
        return TABLES.getOrDefault(entityName, Collections.emptyMap()).values().stream()
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)))
                .map(DynamicObject::copy)
                .toArray(DynamicObject[]::new);
    }

    public static synchronized int delete(String entityName, QFilter[] filters) {
        DynamicObject[] records = load(entityName, filters);
        for (DynamicObject record : records) {
            TABLES.get(entityName).remove(record.getLong("id"));
        }
        return records.length;
    }
}
