/*
 * Handles the save action on the inspection page. Inside the transaction it reads the task,
 * handler and rectifier ids from the operation's option variables and works out whether every
 * check row passed. It then records the inspection messages as a SAVE and updates the quality task
 * with the PROCESSING and CHECKING status values. After the transaction step, it stores the rows
 * of the qcattachment entry against the same task as INSPECT attachments, using the pageId option.
 * Both methods read the same option variables, so the caller must set them before running the
 * operation.
 */
package kd.fi.qitc.opplugin.approval;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.qitc.business.helper.QualityMsgRecordSaveHelper;
import kd.fi.qitc.business.util.QualityTaskEntityUtil;
import kd.fi.qitc.common.enums.ApprovalMsgSubmitEnum;
import kd.fi.qitc.common.enums.AttachmentTypeEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;
import kd.fi.qitc.formplugin.approval.TaskApprovalHelper;

/**
 * 任务处理质检_保存
 */
public class TaskInspectSavePlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(TaskInspectSavePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @SuppressWarnings("all")
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @SuppressWarnings("all")
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the first data entity is read below; a null or empty array skips every write.
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null || dataEntities.length == 0){
            return;
        }
        // Each id is parsed from a string option variable, so Long.valueOf throws and aborts the
        // save if taskId, personId or reformPerson is missing or not numeric.
        Long taskId = Long.valueOf(this.getOption().getVariableValue("taskId"));
        Long personId = Long.valueOf(this.getOption().getVariableValue("personId"));
        Long reformPerson = Long.valueOf(this.getOption().getVariableValue("reformPerson"));
        DynamicObject rootEntityDo = dataEntities[0];

        DynamicObjectCollection checkCols = rootEntityDo.getDynamicObjectCollection("entryentitycheck");
        // Starts true, so a null or empty check entry counts as all passed. Otherwise every row
        // needs checksuccess; for example, rows true and false give false. The result is passed as
        // the last argument of saveTask, next to personId, which fills both the second and sixth
        // positions.
        boolean isAllPass = true;
        if(CollectionUtils.isNotEmpty(checkCols)){
            isAllPass = checkCols.stream().allMatch(c -> c.getBoolean("checksuccess"));
        }

        // 保存质检信息
        QualityMsgRecordSaveHelper.saveInspectMessage(checkCols,taskId, ApprovalMsgSubmitEnum.SAVE);

        // 质检任务实体
        QualityTaskEntityUtil.saveTask(taskId,personId,reformPerson, QualityTaskStatusEnum.PROCESSING.getValue(), QualityTaskStatusEnum.CHECKING.getValue(), personId,isAllPass);
        log.info("任务处理质检，保存成功，任务ID："+taskId+"，处理人ID："+personId);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null){
            return;
        }
        // Runs after beginOperationTransaction has written the task and messages, and ties the
        // attachments to the same taskId.
        DynamicObject rootEntityDo = dataEntities[0];
        Long taskId = Long.valueOf(this.getOption().getVariableValue("taskId"));
        String pageId = this.getOption().getVariableValue("pageId");

        // 保存附件
        DynamicObjectCollection attachmentCols = rootEntityDo.getDynamicObjectCollection("qcattachment");
        // Attachments are typed INSPECT here, matching the submit path of the inspection page, and
        // are saved against the pageId read from the options.
        TaskApprovalHelper.saveAttachments(attachmentCols,pageId,taskId, AttachmentTypeEnum.INSPECT.getValue());
    }

}
