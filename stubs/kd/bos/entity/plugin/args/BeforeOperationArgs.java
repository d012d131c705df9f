/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: the event before the
 * operation's transaction, where a plug-in may cancel the run.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs extends OperationArgs {

    private boolean cancel;

    public BeforeOperationArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
