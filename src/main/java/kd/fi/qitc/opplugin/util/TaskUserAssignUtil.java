/*
 * Builds localized messages for manually assigning quality-inspection tasks: a summary of how many
 * tasks succeeded and failed, and checks on whether a task's state or inspection group allows the
 * requested operation. Each check returns a message when it rejects a task and null when the task
 * passes, so callers treat null as acceptance. The single-select and multi-select state checks
 * apply the same rules and differ only in the wording of their messages.
 */
package kd.fi.qitc.opplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

/**
 * @description：任务人工分配工具类
 */
public class TaskUserAssignUtil {

    /**
     * The failure count is derived as total minus successes: 10 tasks with 7 successes reports 3
     * failures. Both counts are unboxed, so a null argument throws NullPointerException.
     */
    public static String createTipDigest(Integer totalTaskCount, Integer totalSuccessCount) {
        // 共%1$s条任务，分配成功%2$s条，失败%3$s条。
        String digest = ResManager.loadKDString("共%1$s条任务，分配成功%2$s条，失败%3$s条。",
                "TaskUserAssignUtil_0", "fi-qitc-opplugin");
        // The three arguments fill the %1$s, %2$s and %3$s placeholders in that order: total,
        // successes, failures.
        digest = String.format(digest, totalTaskCount, totalSuccessCount, totalTaskCount - totalSuccessCount);
        return digest;
    }

    public static String checkTaskStateBySingleSelect(String operation, String topicName, String state) {
        StringBuilder sb = new StringBuilder();
        QualityTaskStatusEnum taskState = QualityTaskStatusEnum.getTaskState(state);
        // A state string that getTaskState cannot map is rejected first, before any operation rule
        // is checked.
        if (taskState == null) {
            sb.append(String.format(ResManager.loadKDString("%1$s：任务状态异常。","TaskUserAssignUtil_3", "fi-qitc-opplugin"), topicName));
            return sb.toString();
        }
        // Immediate assignment and task allocation both accept only tasks that are waiting for
        // distribution or whose distribution failed.
        if (QualityOperationEnum.ASSIGN_NOW.getValue().equals(operation) || QualityOperationEnum.TASK_ALLOCATION.getValue().equals(operation)) {
            if (QualityTaskStatusEnum.TO_BE_DIS != taskState && QualityTaskStatusEnum.DIS_EXCEPTION != taskState) {
                sb.append(ResManager.loadKDString("请选择任务状态为“待分配”或“分配异常”的任务。","TaskUserAssignUtil_1", "fi-qitc-opplugin"));
                return sb.toString();
            }
        } else if (QualityOperationEnum.REDISTRIBUTE.getValue().equals(operation)) {
            // Redistribution accepts four states: checking, review, and the paused form of each.
            List<QualityTaskStatusEnum> pauseStateList = new ArrayList<>();
            pauseStateList.add(QualityTaskStatusEnum.CHECKING);
            pauseStateList.add(QualityTaskStatusEnum.PAUSE_CHECKING);
            pauseStateList.add(QualityTaskStatusEnum.REVIEW);
            pauseStateList.add(QualityTaskStatusEnum.PAUSE_REVIEW);
            if (!pauseStateList.contains(taskState)) {
                sb.append(ResManager.loadKDString("请选择任务状态为“待质检”或“质检暂挂”的任务。","TaskUserAssignUtil_2", "fi-qitc-opplugin"));
                return sb.toString();
            }
        }
        // Operations other than the three handled above fall through to here, so any recognised
        // state passes for them.
        return null;
    }
    /**
     * Applies the same rules as the single-select check, but each rejection names the task and its
     * current state, so messages collected from several tasks can be told apart.
     */
    public static String checkTaskStateByMultiSelect(String operation, String topicName, String state) {
        StringBuilder sb = new StringBuilder();
        QualityTaskStatusEnum taskState = QualityTaskStatusEnum.getTaskState(state);
        if (taskState == null) {
            sb.append(String.format(ResManager.loadKDString("%1$s：任务状态异常。","TaskUserAssignUtil_3", "fi-qitc-opplugin"), topicName));
            return sb.toString();
        }
        if (QualityOperationEnum.ASSIGN_NOW.getValue().equals(operation) || QualityOperationEnum.TASK_ALLOCATION.getValue().equals(operation)) {
            if (QualityTaskStatusEnum.TO_BE_DIS != taskState && QualityTaskStatusEnum.DIS_EXCEPTION != taskState) {
                sb.append(String.format(ResManager.loadKDString("%1$s：任务状态为“%2$s”，不能分配。","TaskUserAssignUtil_4", "fi-qitc-opplugin"), topicName, taskState.getName()));
                return sb.toString();
            }
        } else if (QualityOperationEnum.REDISTRIBUTE.getValue().equals(operation)) {
            List<QualityTaskStatusEnum> pauseStateList = new ArrayList<>();
            pauseStateList.add(QualityTaskStatusEnum.CHECKING);
            pauseStateList.add(QualityTaskStatusEnum.PAUSE_CHECKING);
            pauseStateList.add(QualityTaskStatusEnum.REVIEW);
            pauseStateList.add(QualityTaskStatusEnum.PAUSE_REVIEW);
            if (!pauseStateList.contains(taskState)) {
                sb.append(String.format(ResManager.loadKDString("%1$s：任务状态为“%2$s”，不能分配。","TaskUserAssignUtil_4", "fi-qitc-opplugin"), topicName, taskState.getName()));
                return sb.toString();
            }
        }
        return null;
    }


    /**
     * A null task passes. Otherwise the task is rejected only when its inspection group's enable
     * flag is false, and the message names the task.
     */
    public static String checkInspectionGroupBySingle(DynamicObject taskDo) {
        if (taskDo != null) {
            DynamicObject inspectionGroupDo = taskDo.getDynamicObject("inspectiongroup");
            if (!inspectionGroupDo.getBoolean("enable")) {
                String topicName = taskDo.getString("name");
                return String.format(ResManager.loadKDString("%1$s：质检组已禁用，不能进行任务自动分配。","TaskUserAssignUtil_5", "fi-qitc-opplugin"), topicName);
            }
        }
        return null;
    }
}
