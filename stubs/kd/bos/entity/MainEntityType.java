/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: a bill's metadata as a caller
 * registers it in EntityMetadataCache. It holds the bill's number and caption, its fields (header
 * fields have no entry key) with their property class, and its form's buttons and labels.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainEntityType {

    public static class Field {
        public final String key;
        public final String caption;
        public final String entryKey;
        public final Class<?> propClass;

        Field(String key, String caption, String entryKey, Class<?> propClass) {
            this.key = key;
            this.caption = caption;
            this.entryKey = entryKey;
            this.propClass = propClass;
        }
    }

    private final String name;
    private final String displayName;
    private final List<Field> fields = new ArrayList<>();
    private final Map<String, String> buttons = new LinkedHashMap<>();
    private final Map<String, String> labels = new LinkedHashMap<>();

    public MainEntityType(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** entryKey null for a header field; propClass null for a field of no special property class. */
    public MainEntityType addField(String key, String caption, String entryKey, Class<?> propClass) {
        fields.add(new Field(key, caption, entryKey, propClass));
        return this;
    }

    public MainEntityType addButton(String key, String caption) {
        buttons.put(key, caption);
        return this;
    }

    public MainEntityType addLabel(String key, String caption) {
        labels.put(key, caption);
        return this;
    }

    public List<Field> getFields() {
        return fields;
    }

    public Map<String, String> getButtons() {
        return buttons;
    }

    public Map<String, String> getLabels() {
        return labels;
    }
}
