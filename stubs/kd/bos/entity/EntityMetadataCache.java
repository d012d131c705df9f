/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: the registry of bill metadata.
 * The real platform reads it from its metadata store; here a caller registers each bill.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    /** Null when no bill of that number is registered. */
    public static MainEntityType getDataEntityType(String number) {
        return TYPES.get(number);
    }
}
