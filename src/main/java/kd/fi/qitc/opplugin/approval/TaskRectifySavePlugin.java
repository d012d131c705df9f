/*
 * Saves rectification work in progress. Inside the transaction it reads taskId and personId from
 * the option variables and records the entryentity_failure rows as rectify messages with SAVE. It
 * then updates the task with the PROCESSING and RECTIFY status values, null in the rectifier and
 * sixth positions, and false. After the transaction step, the rows of annex_rectify are stored
 * against the task as RECTIFY attachments, using the pageId option. No validator is registered, so
 * blank rectify replies can be saved.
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
import kd.fi.qitc.business.helper.QualityMsgRecordSaveHelper;
import kd.fi.qitc.business.util.QualityTaskEntityUtil;
import kd.fi.qitc.common.enums.ApprovalMsgSubmitEnum;
import kd.fi.qitc.common.enums.AttachmentTypeEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;
import kd.fi.qitc.formplugin.approval.TaskApprovalHelper;

/**
 * 任务处理整改_保存
 */
public class TaskRectifySavePlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(TaskRectifySavePlugin.class);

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
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null || dataEntities.length == 0){
            return;
        }
        // Both ids must be numeric strings in the options; otherwise Long.valueOf throws and the
        // save is aborted.
        Long taskId = Long.valueOf(this.getOption().getVariableValue("taskId"));
        Long personId = Long.valueOf(this.getOption().getVariableValue("personId"));
        DynamicObject rootEntityDo = dataEntities[0];

        // Despite its name, this collection holds the failed-point rows of the rectify form, not
        // inspection check rows.
        DynamicObjectCollection checkCols = rootEntityDo.getDynamicObjectCollection("entryentity_failure");

        // 保存整改信息
        QualityMsgRecordSaveHelper.saveRectifyMessage(checkCols,taskId, ApprovalMsgSubmitEnum.SAVE);

        // A rectification save always passes false, because it has no pass result of its own.
        boolean isAllPass = false;
        // 质检任务实体
        QualityTaskEntityUtil.saveTask(taskId,personId,null,QualityTaskStatusEnum.PROCESSING.getValue(),QualityTaskStatusEnum.RECTIFY.getValue(), null,isAllPass);
        log.info("任务处理整改，保存成功，任务ID："+taskId+"，处理人ID："+personId);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null){
            return;
        }
        // Only the first data entity's annex_rectify rows are stored, keyed by taskId and pageId.
        DynamicObject rootEntityDo = dataEntities[0];
        Long taskId = Long.valueOf(this.getOption().getVariableValue("taskId"));
        String pageId = this.getOption().getVariableValue("pageId");

        // 保存附件
        DynamicObjectCollection attachmentCols = rootEntityDo.getDynamicObjectCollection("annex_rectify");
        TaskApprovalHelper.saveAttachments(attachmentCols,pageId,taskId, AttachmentTypeEnum.RECTIFY.getValue());
    }

}
