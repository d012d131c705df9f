/*
 * Performs the final submit of a quality task review. A registered validator first demands review
 * replies and a reformer. Inside the transaction, review messages are stored as a submit, and the
 * entry flags decide whether the review is complete. A complete review moves the task to
 * quality-check completed and updates the sample library with the all-pass result; an incomplete
 * one sends it to rectification under the reformer. Every outcome writes a trace record of the
 * status change. Inspection attachments are saved after the transaction.
 */
package kd.fi.qitc.opplugin.approval;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.qitc.business.helper.QualityMsgRecordSaveHelper;
import kd.fi.qitc.business.util.QualityTaskEntityUtil;
import kd.fi.qitc.business.util.SampleLibUtil;
import kd.fi.qitc.business.util.TaskTraceEntityUtil;
import kd.fi.qitc.common.enums.ApprovalMsgSubmitEnum;
import kd.fi.qitc.common.enums.AttachmentTypeEnum;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;
import kd.fi.qitc.formplugin.approval.TaskApprovalHelper;

/**
 * 任务质检复核提交操作
 *
 */
public class TaskReviewSubmitPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(TaskReviewSubmitPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registering the validator here means submits with missing review replies or no reformer
        // are rejected before beginOperationTransaction runs.
        e.addValidator(new TaskReviewSubmitValidatorPlugin());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        /* 获取参数 */
        final Long taskId = Long.valueOf(this.getOption().getVariableValue("taskId"));
        final Long personId = Long.valueOf(this.getOption().getVariableValue("personId"));
        // sampleLibId is parsed even when the review turns out incomplete and never uses it, so it
        // must still be a valid number.
        final Long sampleLibId = Long.valueOf(this.getOption().getVariableValue("sampleLibId"));
        final Long reformPerson = Long.valueOf(this.getOption().getVariableValue("reformPerson"));

        /* 单据 */
        DynamicObject rootEntityDo = dataEntities[0];
        DynamicObjectCollection failureCols =
            rootEntityDo.getDynamicObjectCollection("entryentity_failure");
        DynamicObjectCollection successCols =
            rootEntityDo.getDynamicObjectCollection("entryentity_success");

        // 1、保存检查意见
        QualityMsgRecordSaveHelper.saveReviewMessage(failureCols, successCols, taskId,
            ApprovalMsgSubmitEnum.SUBMIT);

        // 2、判断是否完成复核(有退回或不通过的质检点则未完成)
        boolean isComplete = this.getIsComplete(failureCols, successCols);

        // 3、更新任务状态【复核 ==> 整改(未完成) / 质检完成(已完成)】
        String newTaskStatus = "";
        // Example: one failure row with checkreback ticked makes isComplete false and the else
        // branch sets RECTIFY; with no ticked rows in either collection the task completes.
        if (isComplete) {
            newTaskStatus = QualityTaskStatusEnum.QUA_CHECK_COMPLETED.getValue();
            // The all-pass result is computed from the task and sample library rather than from
            // the entry rows, and the same value feeds both the task record and the sample library
            // update.
            boolean isAllPass = QualityTaskEntityUtil.isQualityTaskSuccess(taskId, sampleLibId);
            // The reformer argument is null here because no rectification follows a completed
            // review.
            QualityTaskEntityUtil.saveTask(taskId, personId, null,
                QualityTaskStatusEnum.COMPLETED.getValue(), newTaskStatus, null, isAllPass);

            // 4、更新样本库
            SampleLibUtil.inspectSubmit(isAllPass, sampleLibId);
        } else {
            // An incomplete review is saved with isAllPass false.
            newTaskStatus = QualityTaskStatusEnum.RECTIFY.getValue();
            // 整改中时整改人直接作为处理人
            QualityTaskEntityUtil.saveTask(taskId, reformPerson, reformPerson,
                QualityTaskStatusEnum.PROCESSING.getValue(), newTaskStatus, null, false);
        }

        // 5、追溯记录
        Map<String, Object> customParams = new HashMap<>();
        // The trace always records REVIEW as the old status; newTaskStatus is whichever value the
        // branch above chose.
        customParams.put("taskid", taskId);
        customParams.put("operation", QualityOperationEnum.REVIEW_SUBMIT.getValue());
        customParams.put("newtaskstatus", newTaskStatus);
        customParams.put("oldtaskstatus", QualityTaskStatusEnum.REVIEW.getValue());
        // currenthandler is recorded only when the task goes back for rectification; a completed
        // task records no next handler.
        if (!isComplete) {
            customParams.put("currenthandler", reformPerson);
        }
        TaskTraceEntityUtil.saveStateChange(customParams);
        log.info("任务处理复核，保存成功，任务ID：" + taskId + "，处理人ID：" + personId);
    }

    /**
     * 判断是否完成复核：不通过分录中有勾选退回，或通过分录中有勾选不通过，则未完成
     */
    private boolean getIsComplete(DynamicObjectCollection failureCols,
        DynamicObjectCollection successCols) {
        boolean isComplete = true;
        // Null or empty collections are skipped, so a form with no entry rows counts as complete.
        if (!CollectionUtils.isEmpty(failureCols)) {
            for (DynamicObject item : failureCols) {
                boolean checkReBack = item.getBoolean("checkreback");
                if (checkReBack) {
                    // Returns on the first ticked row, so later rows are not read.
                    return false;
                }
            }
        }

        if (!CollectionUtils.isEmpty(successCols)) {
            for (DynamicObject item : successCols) {
                boolean checkNoPass = item.getBoolean("checknopass");
                if (checkNoPass) {
                    return false;
                }
            }
        }

        // Reached only when no failure row is returned and no success row is marked not passed, so
        // the value is still true.
        return isComplete;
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
        final String pageId = this.getOption().getVariableValue("pageId");

        // 6、保存检验意见附件
        DynamicObjectCollection attachmentCols =
            rootEntityDo.getDynamicObjectCollection("annex_inspect");
        // Same attachment step as the save operation, tagged INSPECT, run after the transactional
        // status change.
        TaskApprovalHelper.saveAttachments(attachmentCols, pageId, taskId,
            AttachmentTypeEnum.INSPECT.getValue());
    }
}
