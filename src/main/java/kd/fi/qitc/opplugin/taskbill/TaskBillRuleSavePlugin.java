/*
 * Save operation for task bills. It registers TaskBillRuleSaveValidatorPlugin as a validator and
 * loads the "bindbill" reference. Before the transaction, it copies the bound bill's number and
 * name onto each task bill, so the task bill is identified by the bill it binds.
 */
package kd.fi.qitc.opplugin.taskbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * @description 任务单保存校验
 */
public class TaskBillRuleSavePlugin extends AbstractOperationServicePlugIn {

    /**
     * Loads "bindbill" so its number and name can be read in beforeExecuteOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bindbill");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new TaskBillRuleSaveValidatorPlugin());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        for (DynamicObject dataEntity : e.getDataEntities()) {

            // Overwrites any number or name entered on the task bill with the bound bill's values.
            dataEntity.set("number", dataEntity.getDynamicObject("bindbill").getString("number"));
            dataEntity.set("name", dataEntity.getDynamicObject("bindbill").getString("name"));
        }

    }


}
