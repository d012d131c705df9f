/*
 * Tests the list operations on quality tasks: recycle, cancel recycle, suspend, cancel suspend and
 * discard, each run through its plug-in. Each test seeds a sample library and tasks, runs the
 * plug-in on freshly loaded copies, and then checks the stored task state and the single trace
 * written per task. Discard is also checked for how it recounts each sample library's valid total
 * and status. The last test drives every plug-in's validator with refused and accepted tasks and
 * compares the messages exactly.
 */
package kd.fi.qitc.opplugin.admin;

import static kd.fi.qitc.common.enums.QualityTaskStatusEnum.*;
import static kd.fi.qitc.opplugin.TestRecords.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.OperationResult;
import kd.fi.qitc.business.util.SampleLibUtil;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

class QualityTaskListOperationsTest {

    /**
     * These users are saved once for the whole class. They are distinct, so a trace's
     * currenthandler shows whether the inspector or the handler was recorded.
     */
    private static final DynamicObject INSPECTOR = saved("bos_user", "name", "inspector");
    private static final DynamicObject HANDLER = saved("bos_user", "name", "handler");

    /**
     * Every task starts PROCESSING with an inspector, a handler, an assign time and a true
     * qualityresult, so any field an operation clears shows up as null.
     */
    private static DynamicObject task(String name, QualityTaskStatusEnum state, DynamicObject sampleLib) {
        return saved("bfqc_qualitytask", "name", name, "taskstate", state.getValue(), "processstep", PROCESSING.getValue(),
                "inspector", INSPECTOR, "personid", HANDLER, "samplelib", sampleLib, "assigntime", new Date(), "qualityresult", true);
    }

    /**
     * Status "B" is neither STATUS_TO_BE_ASSIGNED nor STATUS_COMPLETE, so a change to either is
     * visible.
     */
    private static DynamicObject sampleLib(long validTotal, long inspected) {
        return saved(SampleLibUtil.SAMPLE_LIB, "validtotalnum", validTotal, "inspectednum", inspected, "status", "B");
    }

    private static void assertMoved(DynamicObject task, QualityTaskStatusEnum oldState, QualityTaskStatusEnum newState,
                                    QualityOperationEnum operation, DynamicObject handler) {
        assertEquals(newState.getValue(), stored(task).getString("taskstate"));
        // Traces are found by task id, and exactly one is required, so an operation that writes no
        // trace or two traces fails here.
        DynamicObject[] traces = find("bfqc_tasktrace", "taskid", task.getPkValue());
        assertEquals(1, traces.length);
        assertEquals(operation.getValue(), traces[0].getString("operation"));
        assertEquals(oldState.getValue(), traces[0].getString("oldtaskstatus"));
        assertEquals(newState.getValue(), traces[0].getString("newtaskstatus"));
        assertEquals(task.getString("name"), traces[0].getString("topic"));
        // A null handler means the trace must carry no current handler; otherwise it must carry
        // that user's id as a string.
        assertEquals(handler == null ? null : handler.getString("id"), traces[0].getString("currenthandler"));
    }

    @Test
    void recycleReturnsCheckingTasksForAllocation() {
        DynamicObject lib = sampleLib(2, 0);
        DynamicObject first = task("first", CHECKING, lib);
        DynamicObject second = task("second", CHECKING, lib);

        // The plug-in is given stored copies, so it sees the fields as saved rather than the
        // objects the test built.
        OperationResult result = run(new QualityManagementRecyclePlugin(), "recycle", option(), stored(first), stored(second));

        assertTrue(result.isSuccess());
        for (DynamicObject task : new DynamicObject[]{first, second}) {
            // The recycle trace names the inspector as handler, not the task's personid.
            assertMoved(task, CHECKING, RECYCLE, QualityOperationEnum.RECYCLE, INSPECTOR);
            DynamicObject now = stored(task);
            assertEquals(TO_BE_ALLOCATED.getValue(), now.getString("processstep"));
            // Recycle must clear all four fields, and the field name is passed as the assertion
            // message so a failure names the field.
            for (String cleared : new String[]{"inspector", "personid", "assigntime", "qualityresult"}) {
                assertNull(now.get(cleared), cleared);
            }
        }
        // Recycling sends the library from "B" back to waiting for assignment.
        assertEquals(SampleLibUtil.STATUS_TO_BE_ASSIGNED, stored(lib).getString("status"));
    }

    @Test
    void cancelRecycleMakesTasksWaitForDistribution() {
        DynamicObject task = task("recycled", RECYCLE, sampleLib(1, 0));

        assertTrue(run(new QualityManagementCancelRecyclePlugin(), "cancelrecycle", option(), stored(task)).isSuccess());

        // The trace's operation is checked against CACEL_RECYCLE with that spelling, and
        // cancelling a recycle leaves no handler.
        assertMoved(task, RECYCLE, TO_BE_DIS, QualityOperationEnum.CACEL_RECYCLE, null);
        assertEquals(TO_BE_ALLOCATED.getValue(), stored(task).getString("processstep"));
    }

    /** Runs the operation on one task in each state of from, and checks each moved to its state in to. */
    private static void assertStateMap(AbstractOperationServicePlugIn plugIn, QualityOperationEnum operation,
                                       QualityTaskStatusEnum[] from, QualityTaskStatusEnum[] to) {
        // One library is sized to the number of states. Each task is named after its starting
        // state, so a failing assertion names the state.
        DynamicObject lib = sampleLib(from.length, 0);
        DynamicObject[] tasks = new DynamicObject[from.length];
        DynamicObject[] selected = new DynamicObject[from.length];
        for (int i = 0; i < from.length; i++) {
            tasks[i] = task(from[i].name(), from[i], lib);
            selected[i] = stored(tasks[i]);
        }
        // The operation key passed is the enum's value, for example PENDING for suspend.
        assertTrue(run(plugIn, operation.getValue(), option(), selected).isSuccess());
        for (int i = 0; i < from.length; i++) {
            // Suspend and cancel suspend both record the task's personid, HANDLER, as current
            // handler.
            assertMoved(tasks[i], from[i], to[i], operation, HANDLER);
        }
    }

    @Test
    void suspendPausesEachActiveStateUnderTheHandler() {
        assertStateMap(new QualityManagementSuspendedPlugin(), QualityOperationEnum.PENDING,
                new QualityTaskStatusEnum[]{CHECKING, RECTIFY, REVIEW}, new QualityTaskStatusEnum[]{PAUSE_CHECKING, PAUSE_RECTIFY, PAUSE_REVIEW});
    }

    @Test
    void cancelSuspendResumesEachPausedState() {
        assertStateMap(new QualityManagementCancelSuspendedPlugin(), QualityOperationEnum.CANCEL_PENDING,
                new QualityTaskStatusEnum[]{PAUSE_CHECKING, PAUSE_RECTIFY, PAUSE_REVIEW}, new QualityTaskStatusEnum[]{CHECKING, RECTIFY, REVIEW});
    }

    @Test
    void discardDeprecatesTasksAndTalliesEachSampleLibrary() {
        // The two libraries are recounted separately: A loses three valid tasks and B loses one.
        DynamicObject libA = sampleLib(6, 2);
        DynamicObject libB = sampleLib(3, 2);
        DynamicObject a1 = task("a1", TO_BE_DIS, libA);
        DynamicObject a2 = task("a2", DIS_EXCEPTION, libA);
        DynamicObject a3 = task("a3", RECYCLE, libA);
        DynamicObject b1 = task("b1", TO_BE_DIS, libB);

        // The result is not checked here, since every selected state is one that discard accepts.
        run(new QualityManagementDerelictPlugin(), "discard", option(), stored(a1), stored(a2), stored(a3), stored(b1));

        assertMoved(a1, TO_BE_DIS, DEPRECATED, QualityOperationEnum.DESERT, null);
        assertMoved(a2, DIS_EXCEPTION, DEPRECATED, QualityOperationEnum.DESERT, null);
        assertMoved(a3, RECYCLE, DEPRECATED, QualityOperationEnum.DESERT, null);
        assertMoved(b1, TO_BE_DIS, DEPRECATED, QualityOperationEnum.DESERT, null);
        // Discarding also closes the process step and stamps a completion time.
        assertEquals(COMPLETED.getValue(), stored(a1).getString("processstep"));
        assertNotNull(stored(b1).get("completiontime"));
        // A falls from 6 to 3 valid tasks with 2 inspected; B from 3 to 2, which its 2 inspected reach.
        assertEquals(3, stored(libA).getLong("validtotalnum"));
        assertEquals("B", stored(libA).getString("status"));
        assertEquals(2, stored(libB).getLong("validtotalnum"));
        assertEquals(SampleLibUtil.STATUS_COMPLETE, stored(libB).getString("status"));
    }

    @Test
    void eachValidatorLeavesOutTasksInOtherStatesWithItsMessage() {
        // Each case holds the plug-in's constructor, a state it refuses, a state it accepts, the
        // message when every selected task is refused, and the per-task message format whose %s is
        // the task name.
        Object[][] cases = {
            {(Supplier<AbstractOperationServicePlugIn>) QualityManagementRecyclePlugin::new, REVIEW, CHECKING,
                "请选择任务状态为“待质检”的任务。", "%s：任务状态不是“待质检”，不能“回收”。"},
            {(Supplier<AbstractOperationServicePlugIn>) QualityManagementCancelRecyclePlugin::new, CHECKING, RECYCLE,
                "请选择任务状态为“回收”的任务。", "%s：任务状态不是“回收”，不能“取消回收”。"},
            {(Supplier<AbstractOperationServicePlugIn>) QualityManagementSuspendedPlugin::new, RECYCLE, RECTIFY,
                "请选择任务状态为“待质检”的任务。", "%s：任务状态不是“待质检”，不能“暂挂”。"},
            {(Supplier<AbstractOperationServicePlugIn>) QualityManagementCancelSuspendedPlugin::new, CHECKING, PAUSE_REVIEW,
                "请选择任务状态为“质检暂挂”的任务。", "%s：任务状态不是质检“暂挂”，不能“取消暂挂”。"},
            {(Supplier<AbstractOperationServicePlugIn>) QualityManagementDerelictPlugin::new, CHECKING, DIS_EXCEPTION,
                "请选择任务状态为“待分配”、“分配异常”或“回收”的任务。", "%s：任务状态不是“待分配”、“分配异常”、“回收”，不能“废弃”。"},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked")
            Supplier<AbstractOperationServicePlugIn> plugIn = (Supplier<AbstractOperationServicePlugIn>) c[0];
            QualityTaskStatusEnum refusedState = (QualityTaskStatusEnum) c[1];
            // A fresh library and fresh tasks are made for each case, so the trace count of a
            // refused task cannot pick up traces from an earlier case.
            DynamicObject lib = sampleLib(5, 0);
            DynamicObject alone = task("alone", refusedState, lib);
            DynamicObject refused = task("refused", refusedState, lib);
            DynamicObject accepted = task("accepted", (QualityTaskStatusEnum) c[2], lib);

            // When the only selected task is refused, the result fails with just the general
            // "please select" message.
            OperationResult single = run(plugIn.get(), "op", option(), stored(alone));
            assertFalse(single.isSuccess());
            assertEquals(c[3] + "\n", messages(single));

            // When one task is refused among accepted ones, the result still succeeds. The refused
            // task gets its own message, for example the %s in the suspend format becomes
            // "refused".
            OperationResult several = run(plugIn.get(), "op", option(), stored(refused), stored(accepted));
            assertTrue(several.isSuccess());
            assertEquals(String.format((String) c[4], "refused") + "\n", messages(several));
            // An enum's toString is its name, which is its value, so this asserts the accepted
            // task left its starting state.
            assertNotEquals(c[2].toString(), stored(accepted).getString("taskstate"));
            // Refused tasks keep their state and get no trace.
            for (DynamicObject unchanged : new DynamicObject[]{alone, refused}) {
                assertEquals(refusedState.getValue(), stored(unchanged).getString("taskstate"));
                assertEquals(0, find("bfqc_tasktrace", "taskid", unchanged.getPkValue()).length);
            }
        }
    }
}
