/*
 * Writes the outcome of an approval page to its quality task (bfqc_qualitytask) and reads the
 * task's stored result. A person field holds the bos_user record of the id given.
 */
package kd.fi.qitc.business.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

/**
 * @description: 质检任务实体工具类
 */
public class QualityTaskEntityUtil {

    private static final String QUALITY_TASK = "bfqc_qualitytask";

    /**
     * A null person, rectifier or inspector id leaves that field as it is. completiontime is set
     * when the process step is COMPLETED.
     */
    public static void saveTask(Long taskId, Long personId, Long reformPerson, String processStep, String taskState,
                                Long inspector, boolean isAllPass) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, QUALITY_TASK);
        setUser(task, "personid", personId); // 处理人
        setUser(task, "reformperson", reformPerson); // 整改人
        setUser(task, "inspector", inspector); // 质检人员
        task.set("processstep", processStep); // 任务进程
        task.set("taskstate", taskState); // 任务状态
        task.set("qualityresult", isAllPass); // 质检结果
        if (QualityTaskStatusEnum.COMPLETED.getValue().equals(processStep)) {
            task.set("completiontime", new Date()); // 完成时间
        }
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    private static void setUser(DynamicObject task, String key, Long userId) {
        if (userId != null) {
            task.set(key, BusinessDataServiceHelper.loadSingle(userId, "bos_user"));
        }
    }

    /** The stored qualityresult of the task in that sample library; false when there is none. */
    public static boolean isQualityTaskSuccess(Long taskId, Long sampleLibId) {
        QFilter[] filters = {new QFilter("id", "=", taskId), new QFilter("samplelib", "=", sampleLibId)};
        DynamicObject[] tasks = BusinessDataServiceHelper.load(QUALITY_TASK, "qualityresult", filters);
        return tasks.length > 0 && tasks[0].getBoolean("qualityresult");
    }
}
