/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: a field a filter can name.
 */
package kd.bos.entity.filter;

public class FilterField {

    private final String fullFieldName;

    public FilterField(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }
}
