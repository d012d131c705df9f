/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: the fields a plug-in asks to
 * have loaded. The stand-in hands over whole records, so the list is only collected.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
