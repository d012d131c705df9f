/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: the option variables a page
 * sets for an operation.
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    private OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** Null when the variable is unset. */
    public String getVariableValue(String name) {
        return variables.get(name);
    }
}
