/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: the data entities that passed
 * validation, as the operation's events receive them.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class OperationArgs {

    private final DynamicObject[] dataEntities;

    protected OperationArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
