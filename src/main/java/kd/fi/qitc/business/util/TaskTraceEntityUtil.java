/*
 * Writes and reads the trace of a quality task (bfqc_tasktrace). Each state change is one trace
 * record holding the values its caller gives (taskid, topic, operation, newtaskstatus,
 * oldtaskstatus, currenthandler, description), the signed-in user as operator and the time. Trace
 * ids grow with each save, so the highest id is the latest trace.
 */
package kd.fi.qitc.business.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 任务痕迹实体工具类
 */
public class TaskTraceEntityUtil {

    private static final String TASK_TRACE = "bfqc_tasktrace";

    public static void saveStateChange(Map<String, Object> customParams) {
        DynamicObject trace = BusinessDataServiceHelper.newDynamicObject(TASK_TRACE);
        customParams.forEach(trace::set);
        trace.set("operator", RequestContext.get().getCurrUserId()); // 操作人
        trace.set("operatetime", new Date()); // 操作时间
        SaveServiceHelper.save(new DynamicObject[]{trace});
    }

    /**
     * The operator of the task's latest trace whose operation is one of those given; null when
     * there is none.
     */
    public static Long getRecentlyOperator(Long taskId, List<String> operations) {
        QFilter[] filters = {new QFilter("taskid", "=", taskId), new QFilter("operation", "in", operations)};
        DynamicObject[] traces = BusinessDataServiceHelper.load(TASK_TRACE, "id,operator", filters);
        return Arrays.stream(traces).max(Comparator.comparingLong(trace -> trace.getLong("id")))
                .map(trace -> trace.getLong("operator")).orElse(null);
    }
}
