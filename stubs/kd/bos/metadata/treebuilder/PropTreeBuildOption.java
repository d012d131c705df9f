/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: limits a property tree to the
 * fields of one property class.
 */
package kd.bos.metadata.treebuilder;

import java.util.Set;

public class PropTreeBuildOption {

    private final Class<?> propClass;

    public PropTreeBuildOption(Set<String> selectedEntities, Class<?> propClass) {
        this.propClass = propClass;
    }

    public Class<?> getPropClass() {
        return propClass;
    }
}
