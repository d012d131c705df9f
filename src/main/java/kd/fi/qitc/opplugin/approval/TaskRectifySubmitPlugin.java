/*
 * Submits a rectification back for review. The registered validator first requires a reply on
 * every failed point other than REVIEW_1 rows. The transaction then finds the next handler: the
 * most recent operator of an inspection or review submit on the task, or the inspector option when
 * none is found. It records the rectify messages as SUBMIT, moves the task from RECTIFY to REVIEW
 * with that handler, and writes a trace with the handler as currenthandler. Rectify attachments
 * from annex_rectify are saved after the transaction.
 */
package kd.fi.qitc.opplugin.approval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import kd.fi.qitc.business.helper.QualityMsgRecordSaveHelper;
import kd.fi.qitc.business.util.QualityTaskEntityUtil;
import kd.fi.qitc.business.util.TaskTraceEntityUtil;
import kd.fi.qitc.common.enums.ApprovalMsgSubmitEnum;
import kd.fi.qitc.common.enums.AttachmentTypeEnum;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;
import kd.fi.qitc.formplugin.approval.TaskApprovalHelper;

/**
 * 任务处理整改_提交
 */
public class TaskRectifySubmitPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(TaskRectifySubmitPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator rejects the submit when a non-REVIEW_1 row has a blank recifyinfo.
        e.addValidator(new TaskRectifySubmitValidatorPlugin());
    }

    @SuppressWarnings("all")
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null || dataEntities.length == 0) {
            return;
        }
        Long taskId = Long.valueOf(this.getOption().getVariableValue("taskId"));
        Long personId = Long.valueOf(this.getOption().getVariableValue("personId"));
        // The trace lookup is limited to these two operations, so the rectifier's own earlier
        // actions are never chosen as the next handler.
        List<String> operationList = new ArrayList<>();
        operationList.add(QualityOperationEnum.INSPECT_SUBMIT.getValue());
        operationList.add(QualityOperationEnum.REVIEW_SUBMIT.getValue());
        // 获取最近一次质检提交人或复核提交人
        Long nextPersonId = TaskTraceEntityUtil.getRecentlyOperator(taskId,operationList);
        // When no such trace exists, the inspector option must hold a numeric id, or Long.valueOf
        // throws.
        if(nextPersonId == null){
            nextPersonId = Long.valueOf(this.getOption().getVariableValue("inspector"));
        }
        DynamicObject rootEntityDo = dataEntities[0];

        DynamicObjectCollection checkCols = rootEntityDo.getDynamicObjectCollection("entryentity_failure");
        // Fixed at false, as in the save path; it is passed as the last argument of saveTask.
        boolean isAllPass = false;

        // 保存整改信息
        QualityMsgRecordSaveHelper.saveRectifyMessage(checkCols,taskId,ApprovalMsgSubmitEnum.SUBMIT);

        // A rectification submit always moves the task to REVIEW, whatever the rows contain;
        // nextPersonId goes in the second position of saveTask, with null in the third and sixth.
        String newTaskStatus = QualityTaskStatusEnum.REVIEW.getValue();
        // 质检任务实体
        QualityTaskEntityUtil.saveTask(taskId,nextPersonId, null,QualityTaskStatusEnum.PROCESSING.getValue(),newTaskStatus,null,isAllPass);

        // 任务痕迹实体
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("taskid",taskId);
        customParams.put("operation", QualityOperationEnum.RECTIFY_SUBMIT.getValue());
        customParams.put("newtaskstatus",newTaskStatus);
        // The old status is always written as RECTIFY, and unlike the inspection submit,
        // currenthandler is set on every call.
        customParams.put("oldtaskstatus",QualityTaskStatusEnum.RECTIFY.getValue());
        customParams.put("currenthandler",nextPersonId);
        TaskTraceEntityUtil.saveStateChange(customParams);
        log.info("任务处理整改，保存成功，任务ID："+taskId+"，处理人ID："+personId);
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null){
            return;
        }
        DynamicObject rootEntityDo = dataEntities[0];
        // The same option variables as above give the task and page for the RECTIFY attachments.
        Long taskId = Long.valueOf(this.getOption().getVariableValue("taskId"));
        String pageId = this.getOption().getVariableValue("pageId");

        // 保存附件
        DynamicObjectCollection attachmentCols = rootEntityDo.getDynamicObjectCollection("annex_rectify");
        TaskApprovalHelper.saveAttachments(attachmentCols,pageId,taskId, AttachmentTypeEnum.RECTIFY.getValue());
    }
}
