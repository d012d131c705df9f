/*
 * Checks the validation and naming done when a task bill, which binds a source bill and maps its
 * fields, subjects and buttons, is saved. A static block registers metadata for one test bill
 * before any test, and taskBill() builds a task bill over it. Each case then breaks one part and
 * expects one refusal, after which the refused bill still has no id.
 */
package kd.fi.qitc.opplugin.taskbill;

import static kd.fi.qitc.opplugin.TestRecords.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.OperationResult;
import kd.bos.entity.property.OrgProp;

class TaskBillRuleSavePluginTest {

    private static final String BILL = "test_expense_claim";

    static {
        // Registered once when the class loads: billno, org typed with OrgProp, dept, and amount
        // under the expenseentry entry, plus a bar_submit button and a title label; the refusals
        // below depend on which keys are registered here.
        EntityMetadataCache.register(new MainEntityType(BILL, "Expense claim")
                .addField("billno", "单据编号", null, null)
                .addField("org", "组织", null, OrgProp.class)
                .addField("dept", "部门", null, null)
                .addField("amount", "金额", "expenseentry", null)
                .addButton("bar_submit", "提交")
                .addLabel("title", "报销单"));
    }

    /** A task bill that passes every check, binding a new bill-metadata record of BILL. */
    private static DynamicObject taskBill() {
        // The org row and the amount row with its entry prefix are the mappings a valid bill
        // needs, as the noOrg and badFields cases show.
        DynamicObject taskBill = record("bfqc_taskbill", "bindbill", saved("bos_entityobject", "number", BILL, "name", "Expense claim"));
        mapping(taskBill, "org", "org", "组织");
        mapping(taskBill, "amount", "expenseentry.amount", "金额");
        taskBill.getDynamicObjectCollection("entryentitysubject").add(record("row", "billfield", "expenseentry.amount"));
        taskBill.getDynamicObjectCollection("entity_settingbtn").add(record("row", "btnnumber", "bar_submit"));
        return taskBill;
    }

    private static void mapping(DynamicObject taskBill, String taskField, String sourceNumber, String sourceName) {
        taskBill.getDynamicObjectCollection("entryentityfield").add(record("row", "fieldconfiguration", taskField,
                "sourcefieldnumber", sourceNumber, "sourcefieldname", sourceName));
    }

    private static OperationResult save(DynamicObject taskBill) {
        return run(new TaskBillRuleSavePlugin(), "save", option(), taskBill);
    }

    private static void assertRefused(DynamicObject taskBill, String expected) {
        OperationResult result = save(taskBill);
        assertFalse(result.isSuccess());
        assertEquals(expected + "\n", messages(result));
        // getLong gives 0 for an unset id, so this shows the refused bill was never stored.
        assertEquals(0, taskBill.getLong("id"));
    }

    @Test
    void saveStoresTheTaskBillUnderTheBoundBillsNumberAndName() {
        DynamicObject taskBill = taskBill();

        assertTrue(save(taskBill).isSuccess());
        DynamicObject stored = stored(taskBill);
        // The number and name are taken from the bound bill metadata, not from the task bill.
        assertEquals(BILL, stored.getString("number"));
        assertEquals("Expense claim", stored.getString("name"));
        // Saved again, the bill is no duplicate of itself.
        assertTrue(save(stored).isSuccess());
    }

    @Test
    void eachCheckRefusesItsFaultAndTheBillIsNotSaved() {
        // first is saved so that a second bill binding the same metadata is a duplicate, and the
        // store must still hold only first.
        DynamicObject first = taskBill();
        save(first);
        DynamicObject duplicate = taskBill();
        duplicate.set("bindbill", first.getDynamicObject("bindbill"));
        assertRefused(duplicate, "单据已经存在。");
        assertEquals(1, find("bfqc_taskbill", "bindbill", first.getLong("bindbill.id")).length);

        DynamicObject noOrg = taskBill();
        // Row 0 is the org mapping, the first one taskBill() adds.
        noOrg.getDynamicObjectCollection("entryentityfield").remove(0);
        assertRefused(noOrg, "字段映射分录：缺少系统默认分录，即任务池显示字段为[组织]的分录");

        // The ORG row maps a field that is not org-typed; then a missing, a mis-prefixed, a misnamed and a blank field.
        DynamicObject badFields = taskBill();
        badFields.getDynamicObjectCollection("entryentityfield").clear();
        mapping(badFields, "org", "dept", "部门");
        mapping(badFields, "x", "nosuch", "x");
        mapping(badFields, "amount", "amount", "金额");
        mapping(badFields, "dept", "dept", "科室");
        mapping(badFields, "y", "", "y");
        // One message covers all five rows, in row order after a single prefix: the org row's type
        // fault, then nosuch, then amount lacking its expenseentry prefix, then dept under a name
        // other than its registered one, then the blank number.
        String notOfBill = "“字段映射”中设置的“单据字段”不属于当前“来源单据”的实体字段。";
        assertRefused(badFields, "字段映射分录：“字段映射”中“任务字段”为“组织”对应的“单据字段”（dept），不属于“组织”类型。"
                + notOfBill + notOfBill + "“字段映射”中设置的“单据字段”（科室）不属于当前“来源单据”的实体字段。" + notOfBill);

        DynamicObject badSubjects = taskBill();
        // The blank row is added before nosuch, yet the expected text reports the unknown field
        // first, so the not-found messages come before the empty one.
        badSubjects.getDynamicObjectCollection("entryentitysubject").add(record("row", "billfield", ""));
        badSubjects.getDynamicObjectCollection("entryentitysubject").add(record("row", "billfield", "nosuch"));
        assertRefused(badSubjects, "任务主题分录：未找到“单据字段”：nosuch。“单据字段”不能为空。");

        DynamicObject badButton = taskBill();
        // bar_submit stays valid, so only the unregistered bar_nosuch is reported.
        badButton.getDynamicObjectCollection("entity_settingbtn").add(record("row", "btnnumber", "bar_nosuch"));
        assertRefused(badButton, "单据权限配置分录：未找到“表单按钮”的“编码”：bar_nosuch。");
    }
}
