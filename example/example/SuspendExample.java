/*
 * Example: plays the platform for one operation, suspend. It seeds an inspector and two quality
 * tasks in the stand-in store, one being inspected and one already recycled, runs the suspend
 * plug-in on both through the stand-in runner, and prints the result's messages and the tasks and
 * traces as the store then holds them.
 */
package example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;
import kd.fi.qitc.opplugin.admin.QualityManagementSuspendedPlugin;

public class SuspendExample {

    /**
     * The inspector record is saved before its id is read, and that id is made the current user,
     * so the suspend runs under the inspector. The inspector is also set as handler (personid) and
     * inspector of both tasks.
     */
    public static void main(String[] args) {
        DynamicObject inspector = BusinessDataServiceHelper.newDynamicObject("bos_user");
        inspector.set("name", "Inspector Li");
        SaveServiceHelper.save(new DynamicObject[]{inspector});
        RequestContext.get().setCurrUserId(inspector.getLong("id"));

        // The two tasks differ only in state. Suspend accepts the CHECKING one and refuses the
        // RECYCLE one, so the run shows both outcomes at once.
        DynamicObject checking = task("Expense claim 1001", QualityTaskStatusEnum.CHECKING, inspector);
        DynamicObject recycled = task("Expense claim 1002", QualityTaskStatusEnum.RECYCLE, inspector);
        // One filter on both primary keys serves two purposes: it loads the selection here and
        // reloads the same two tasks after the operation.
        QFilter selection = new QFilter("id", "in", new Object[]{checking.getPkValue(), recycled.getPkValue()});
        DynamicObject[] selected = BusinessDataServiceHelper.load("bfqc_qualitytask", "id,name,taskstate,personid", new QFilter[]{selection});

        // The selection holds one acceptable task, so the tests' suspend checks expect success
        // true. They also expect one message naming the refused task and the checking task moved
        // to PAUSE_CHECKING.
        OperationResult result = OperationServiceHelper.executeOperate(new QualityManagementSuspendedPlugin(), "suspend",
                selected, OperateOption.create());

        System.out.println("suspend on 2 tasks, success: " + result.isSuccess());
        result.getAllErrorInfo().forEach(info -> System.out.println("message: " + info.getMessage()));
        // The tasks are reloaded rather than read from selected, so the states printed are the
        // ones the store holds after the operation.
        for (DynamicObject task : BusinessDataServiceHelper.load("bfqc_qualitytask", "name,taskstate", new QFilter[]{selection})) {
            System.out.println("task " + task.getString("name") + ": " + task.getString("taskstate"));
        }
        // An empty filter array loads every trace. Only the task that was actually suspended
        // should have one, with the inspector's id as its handler.
        for (DynamicObject trace : BusinessDataServiceHelper.load("bfqc_tasktrace", "*", new QFilter[0])) {
            System.out.println("trace " + trace.getString("topic") + ": " + trace.getString("oldtaskstatus") + " -> "
                    + trace.getString("newtaskstatus") + ", handler " + trace.getString("currenthandler"));
        }
    }

    /**
     * Each task is saved at once so it has a primary key for the selection filter. Its process
     * step is PROCESSING, and the same person fills both personid and inspector.
     */
    private static DynamicObject task(String name, QualityTaskStatusEnum state, DynamicObject person) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bfqc_qualitytask");
        task.set("name", name);
        task.set("taskstate", state.getValue());
        task.set("processstep", QualityTaskStatusEnum.PROCESSING.getValue());
        task.set("personid", person);
        task.set("inspector", person);
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task;
    }
}
