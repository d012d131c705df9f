/*
 * Checks TaskUserAssignUtil's rules on task state and inspection group, which return null when an
 * operation may go ahead and a message otherwise, plus its summary text. single and multi feed the
 * same task number and state to the single-select and multi-select checks. A single-select refusal
 * is a general hint, while a multi-select one names the task.
 */
package kd.fi.qitc.opplugin.util;

import static kd.fi.qitc.common.enums.QualityTaskStatusEnum.*;
import static kd.fi.qitc.opplugin.TestRecords.record;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

class TaskUserAssignUtilTest {

    private static final String ASSIGN_NOW = QualityOperationEnum.ASSIGN_NOW.getValue();
    private static final String TASK_ALLOCATION = QualityOperationEnum.TASK_ALLOCATION.getValue();
    private static final String REDISTRIBUTE = QualityOperationEnum.REDISTRIBUTE.getValue();

    private static String single(String operation, QualityTaskStatusEnum state) {
        return TaskUserAssignUtil.checkTaskStateBySingleSelect(operation, "T1", state.getValue());
    }

    private static String multi(String operation, QualityTaskStatusEnum state) {
        return TaskUserAssignUtil.checkTaskStateByMultiSelect(operation, "T1", state.getValue());
    }

    @Test
    void summaryCountsTheFailuresAsTheRest() {
        // The failure count is derived as 10 - 7 = 3, not passed in.
        assertEquals("共10条任务，分配成功7条，失败3条。", TaskUserAssignUtil.createTipDigest(10, 7));
    }

    @Test
    void assignNowAndTaskAllocationTakeOnlyTasksWaitingForDistribution() {
        // Both operations share one rule: TO_BE_DIS and DIS_EXCEPTION pass, while states such as
        // CHECKING or RECYCLE are refused.
        for (String operation : new String[]{ASSIGN_NOW, TASK_ALLOCATION}) {
            assertNull(single(operation, TO_BE_DIS));
            assertNull(multi(operation, DIS_EXCEPTION));
            assertEquals("请选择任务状态为“待分配”或“分配异常”的任务。", single(operation, CHECKING));
            assertEquals("T1：任务状态为“回收”，不能分配。", multi(operation, RECYCLE));
        }
    }

    @Test
    void redistributionTakesCheckingAndReviewTasksAndTheirPauses() {
        // Redistribution accepts these four states in both selection modes, while RECTIFY and
        // DIS_EXCEPTION are refused.
        for (QualityTaskStatusEnum state : new QualityTaskStatusEnum[]{CHECKING, PAUSE_CHECKING, REVIEW, PAUSE_REVIEW}) {
            assertNull(single(REDISTRIBUTE, state));
            assertNull(multi(REDISTRIBUTE, state));
        }
        assertEquals("请选择任务状态为“待质检”或“质检暂挂”的任务。", single(REDISTRIBUTE, RECTIFY));
        assertEquals("T1：任务状态为“分配异常”，不能分配。", multi(REDISTRIBUTE, DIS_EXCEPTION));
    }

    @Test
    void anUnknownStateIsRefusedBeforeAnyOperationRuleAndOtherOperationsPassKnownStates() {
        // An unknown or null state gives the same error naming the task, under either operation
        // and in either selection mode.
        assertEquals("T1：任务状态异常。", TaskUserAssignUtil.checkTaskStateBySingleSelect(ASSIGN_NOW, "T1", "nosuch"));
        assertEquals("T1：任务状态异常。", TaskUserAssignUtil.checkTaskStateByMultiSelect(REDISTRIBUTE, "T1", null));
        // An operation outside the assign rules lets even a deprecated task through.
        assertNull(single(QualityOperationEnum.RECYCLE.getValue(), DEPRECATED));
    }

    @Test
    void aTaskWhoseInspectionGroupIsDisabledCannotBeAutoAssigned() {
        // A null task passes, as does one whose group is enabled; only a disabled group is
        // refused, with a message naming the task.
        assertNull(TaskUserAssignUtil.checkInspectionGroupBySingle(null));
        assertNull(TaskUserAssignUtil.checkInspectionGroupBySingle(record("bfqc_qualitytask", "name", "T1",
                "inspectiongroup", record("bfqc_inspectiongroup", "enable", true))));
        assertEquals("T1：质检组已禁用，不能进行任务自动分配。", TaskUserAssignUtil.checkInspectionGroupBySingle(
                record("bfqc_qualitytask", "name", "T1", "inspectiongroup", record("bfqc_inspectiongroup", "enable", false))));
    }
}
