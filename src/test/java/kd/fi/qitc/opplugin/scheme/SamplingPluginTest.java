/*
 * Runs the sampling operation on quality schemes built over test source bills and checks the tasks
 * and sample library it creates. The scheme helper saves the bills, then a task bill that names
 * tasks from billno and applicant and maps org, an enabled inspection group, and an enabled or
 * disabled scheme in status A. Tests find the created tasks through the scheme's own group, then
 * check the result message, the scheme's status and the library's counters.
 */
package kd.fi.qitc.opplugin.scheme;

import static kd.fi.qitc.opplugin.TestRecords.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.business.util.SampleLibUtil;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

class SamplingPluginTest {

    /**
     * One organisation is shared by every bill, so each task's org can be checked against it.
     */
    private static final DynamicObject ORG = saved("bos_org", "name", "head office");

    /** An enabled or disabled scheme whose task bill binds a bill with that many records. */
    private static DynamicObject scheme(String billNumber, int billCount, String ratio, boolean enable) {
        // Bill i gets billno Bi and applicant empi, so a task drawn from bill B3 should be named
        // B3-emp3.
        for (int i = 0; i < billCount; i++) {
            saved(billNumber, "billno", "B" + i, "applicant", "emp" + i, "org", ORG);
        }
        DynamicObject taskBill = record("bfqc_taskbill", "bindbill", record("bos_entityobject", "number", billNumber));
        taskBill.getDynamicObjectCollection("entryentitysubject").add(record("row", "billfield", "billno"));
        taskBill.getDynamicObjectCollection("entryentitysubject").add(record("row", "billfield", "applicant"));
        taskBill.getDynamicObjectCollection("entryentityfield").add(record("row", "fieldconfiguration", "org", "sourcefieldnumber", "org"));
        DynamicObject group = saved("bfqc_inspectiongroup", "name", "group", "enable", true);
        return saved("bfqc_qualityscheme", "number", "QS-" + billNumber, "name", "scheme " + billNumber, "enable", enable,
                "status", "A", "taskbill", persisted(taskBill), "samplingratio", ratio, "inspectiongroup", group);
    }

    private static DynamicObject persisted(DynamicObject record) {
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    private static DynamicObject[] tasksOf(DynamicObject scheme) {
        // Each scheme call saves its own inspection group, so matching on the group id keeps one
        // test's tasks apart from another's.
        return find("bfqc_qualitytask", "inspectiongroup", scheme.getLong("inspectiongroup.id"));
    }

    @Test
    void samplingDrawsTasksFromDistinctBillsIntoANewSampleLibrary() {
        // ceil(10 x 25 / 100) = 3
        DynamicObject scheme = scheme("test_sampled_bill", 10, "25", true);

        OperationResult result = run(new SamplingPlugin(), "sampling", option(), stored(scheme));

        assertTrue(result.isSuccess());
        assertEquals("质检方案（scheme test_sampled_bill）已经执行结束，共生成3条质检任务。", result.getMessage());
        assertEquals("C", stored(scheme).getString("status"));
        DynamicObject[] tasks = tasksOf(scheme);
        assertEquals(3, tasks.length);
        // Three distinct bill ids show that no bill was drawn twice.
        assertEquals(3, Arrays.stream(tasks).map(t -> t.get("billid")).distinct().count());
        for (DynamicObject task : tasks) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(task.get("billid"), "test_sampled_bill");
            assertEquals(bill.getString("billno") + "-" + bill.getString("applicant"), task.getString("name"));
            assertEquals(ORG.getLong("id"), task.getLong("org.id"));
            assertEquals(QualityTaskStatusEnum.TO_BE_DIS.getValue(), task.getString("taskstate"));
            assertEquals(QualityTaskStatusEnum.TO_BE_ALLOCATED.getValue(), task.getString("processstep"));
            // All tasks of one run share a single library, whose valid total equals the number
            // drawn.
            assertEquals(tasks[0].getLong("samplelib.id"), task.getLong("samplelib.id"));
        }
        DynamicObject sampleLib = BusinessDataServiceHelper.loadSingle(tasks[0].getLong("samplelib.id"), SampleLibUtil.SAMPLE_LIB);
        assertEquals(3, sampleLib.getLong("validtotalnum"));
        assertEquals(0, sampleLib.getLong("inspectednum"));
        assertEquals(SampleLibUtil.STATUS_TO_BE_ASSIGNED, sampleLib.getString("status"));
    }

    @Test
    void samplingWithNothingToDrawReportsNoTaskAndLeavesTheScheme() {
        // Zero bills at 30 percent leaves nothing to draw: the scheme stays in status A and no
        // task is made.
        DynamicObject scheme = scheme("test_empty_bill", 0, "30", true);

        OperationResult result = run(new SamplingPlugin(), "sampling", option(), stored(scheme));

        assertEquals("未质检到符合要求的任务，请检查抽检参数后重新操作。", result.getMessage());
        assertEquals("A", stored(scheme).getString("status"));
        assertEquals(0, tasksOf(scheme).length);
    }

    @Test
    void samplingRefusesADisabledSchemeAndSeveralSchemesBeforeAnythingRuns() {
        // Four bills at 50 percent would give two tasks if sampling ran, so zero tasks shows the
        // refusal came first.
        DynamicObject disabled = scheme("test_disabled_bill", 4, "50", false);
        OperationResult result = run(new SamplingPlugin(), "sampling", option(), stored(disabled));
        assertFalse(result.isSuccess());
        assertEquals("“QS-test_disabled_bill”数据为“禁用”状态，不能抽检。\n", messages(result));
        assertEquals(0, tasksOf(disabled).length);

        DynamicObject other = scheme("test_other_bill", 4, "50", true);
        // Passing the same scheme twice is enough to count as a batch and be refused.
        result = run(new SamplingPlugin(), "sampling", option(), stored(other), stored(other));
        assertFalse(result.isSuccess());
        assertEquals("不支持批量抽检，请选择一行数据。\n", messages(result));
        assertEquals(0, tasksOf(other).length);
    }
}
