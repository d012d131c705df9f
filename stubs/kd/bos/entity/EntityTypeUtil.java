/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: the filter fields of a bill,
 * one per field, named "key" in the header and "entrykey.key" in an entry.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterField;

public class EntityTypeUtil {

    public List<FilterField> getFilterFields(MainEntityType entityType, boolean onlyPhysicalFields) {
        List<FilterField> filterFields = new ArrayList<>();
        for (MainEntityType.Field field : entityType.getFields()) {
            filterFields.add(new FilterField(field.entryKey == null ? field.key : field.entryKey + "." + field.key));
        }
        return filterFields;
    }
}
