/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: one condition of a query on the
 * in-memory store, with the operators "=", "!=" and "in". A reference property compares by the
 * referenced record's id; values compare by their text, so 5L matches "5".
 */
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String operator;
    private final Object value;

    public QFilter(String property, String operator, Object value) {
        this.property = property;
        this.operator = operator;
        this.value = value;
    }

    public boolean test(DynamicObject record) {
        Object actual = record.get(property);
        Object compared = actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual;
        switch (operator) {
            case "=":
                return same(compared, value);
            case "!=":
                return !same(compared, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(v -> same(compared, v));
            default:
                throw new UnsupportedOperationException("QFilter operator " + operator);
        }
    }

    private static boolean same(Object left, Object right) {
        return String.valueOf(left).equals(String.valueOf(right));
    }
}
