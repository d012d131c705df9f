/*
 * Handles the save step of a quality task review. Inside the operation transaction it stores the
 * review messages from the failure and success entry rows, tagged as a save, and moves the task
 * from processing to review status. After the transaction it stores the inspection attachments.
 * Both hooks read the first data entity and take the task, handler, reformer and page values from
 * option variables the caller must set.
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
 * 任务质检复核保存操作
 *
 */
public class TaskReviewSavePlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(TaskReviewSavePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first data entity is used below; a null or empty batch leaves the task
        // untouched.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        /* 获取参数 */
        final Long taskId = Long.valueOf(this.getOption().getVariableValue("taskId"));
        // These parses, like the taskId one above, throw NumberFormatException when a variable is
        // missing or not numeric, which fails the whole save.
        final Long personId = Long.valueOf(this.getOption().getVariableValue("personId"));
        final Long reformPerson = Long.valueOf(this.getOption().getVariableValue("reformPerson"));

        /* 单据 */
        DynamicObject rootEntityDo = dataEntities[0];
        // Both entry collections go to the message helper together, tagged SAVE so they are kept
        // apart from the submit path, which passes SUBMIT.
        DynamicObjectCollection failureCols =
            rootEntityDo.getDynamicObjectCollection("entryentity_failure");
        DynamicObjectCollection successCols =
            rootEntityDo.getDynamicObjectCollection("entryentity_success");

        // 1、保存检查意见
        QualityMsgRecordSaveHelper.saveReviewMessage(failureCols, successCols, taskId,
            ApprovalMsgSubmitEnum.SAVE);

        // 2、更新任务状态【处理中 ==> 复核】
        boolean isAllPass = false;
        // isAllPass stays false, so a save never records the task as fully passed; that result is
        // computed only in the submit operation's completion branch.
        QualityTaskEntityUtil.saveTask(taskId, personId, reformPerson,
            QualityTaskStatusEnum.PROCESSING.getValue(), QualityTaskStatusEnum.REVIEW.getValue(),
            null, isAllPass);
        log.info("任务处理复核，保存成功，任务ID：" + taskId + "，处理人ID：" + personId);

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        /* 单据 */
        DynamicObject rootEntityDo = dataEntities[0];

        /* 获取参数 */
        final Long taskId = Long.valueOf(this.getOption().getVariableValue("taskId"));
        // Unlike the ID variables, pageId is not parsed, so a missing value reaches the attachment
        // helper as null rather than failing here.
        final String pageId = this.getOption().getVariableValue("pageId");

        // 3、保存检验意见附件
        DynamicObjectCollection attachmentCols =
            rootEntityDo.getDynamicObjectCollection("annex_inspect");
        // This runs in the after-transaction hook, so attachment saving is separate from the
        // message and status writes above.
        TaskApprovalHelper.saveAttachments(attachmentCols, pageId, taskId,
            AttachmentTypeEnum.INSPECT.getValue());
    }
}
