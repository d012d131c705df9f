/*
 * Submits an inspection in three steps. First, the registered validator rejects the submit when
 * check notes or a needed rectifier are missing. Next, the transaction records the inspection
 * messages as SUBMIT and branches on whether every check row passed. If all rows passed, the task
 * moves to QUA_CHECK_COMPLETED together with COMPLETED, and the sample library entry named by
 * sampleLibId is told the result. If any row failed, the task moves to RECTIFY with reformPerson
 * in both handler positions. Either way, a trace of the change from CHECKING to the new status is
 * written with a localized description, and inspection attachments from qcattachment are saved
 * after the transaction.
 */
package kd.fi.qitc.opplugin.approval;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.fi.qitc.business.util.SampleLibUtil;
import kd.fi.qitc.business.util.TaskTraceEntityUtil;
import kd.fi.qitc.common.enums.ApprovalMsgSubmitEnum;
import kd.fi.qitc.common.enums.AttachmentTypeEnum;
import kd.fi.qitc.common.enums.QualityOperationEnum;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;
import kd.fi.qitc.formplugin.approval.TaskApprovalHelper;

/**
 * 任务处理质检_提交
 */
public class TaskInspectSubmitPlugin extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(TaskInspectSubmitPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @SuppressWarnings("all")
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // This validator reports an error when a check row has a blank checkinfo, or when a failed
        // inspection has no rectifier chosen.
        e.addValidator( new TaskInspectSubmitValidatorPlugin());
    }

    @SuppressWarnings("all")
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null || dataEntities.length==0){
            return;
        }
        String newTaskStatus;
        String description;

        Long taskId = Long.valueOf(this.getOption().getVariableValue("taskId"));
        Long personId = Long.valueOf(this.getOption().getVariableValue("personId"));
        // sampleLibId and reformPerson are parsed on every submit, even in the branch that does
        // not use them, so both option variables must always hold numeric strings.
        Long sampleLibId = Long.valueOf(this.getOption().getVariableValue("sampleLibId"));
        Long reformPerson = Long.valueOf(this.getOption().getVariableValue("reformPerson"));
        DynamicObject rootEntityDo = dataEntities[0];

        DynamicObjectCollection checkCols = rootEntityDo.getDynamicObjectCollection("entryentitycheck");
        // This uses the same pass rule as the validator: a null or empty check entry counts as
        // passed, and otherwise every row needs checksuccess.
        boolean isAllPass = true;
        if(CollectionUtils.isNotEmpty(checkCols)){
            isAllPass = checkCols.stream().allMatch(c -> c.getBoolean("checksuccess"));
        }

        // 保存质检信息
        QualityMsgRecordSaveHelper.saveInspectMessage(checkCols,taskId, ApprovalMsgSubmitEnum.SUBMIT);

        // On a pass, saveTask gets null in the rectifier position and true as its last argument.
        // For example, three rows all with checksuccess true give QUA_CHECK_COMPLETED and then
        // call SampleLibUtil.inspectSubmit with true.
        if(isAllPass){
            newTaskStatus = QualityTaskStatusEnum.QUA_CHECK_COMPLETED.getValue();
            // 质检任务实体
            QualityTaskEntityUtil.saveTask(taskId,personId,null, QualityTaskStatusEnum.COMPLETED.getValue(),newTaskStatus,personId,true);
            // 样品管理_质检提交服务
            SampleLibUtil.inspectSubmit(isAllPass,sampleLibId);
        }else{
            // On a failure, reformPerson fills both the second and third positions of saveTask,
            // while personId stays in the sixth; this matches the currenthandler written to the
            // trace below.
            newTaskStatus = QualityTaskStatusEnum.RECTIFY.getValue();
            // 质检任务实体
            QualityTaskEntityUtil.saveTask(taskId,reformPerson,reformPerson,QualityTaskStatusEnum.PROCESSING.getValue(),newTaskStatus,personId,false);
        }
        // 任务痕迹实体
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("taskid",taskId);
        customParams.put("operation", QualityOperationEnum.INSPECT_SUBMIT.getValue());
        customParams.put("newtaskstatus", newTaskStatus);
        // The old status is always written as CHECKING; the stored task state is not read here.
        customParams.put("oldtaskstatus", QualityTaskStatusEnum.CHECKING.getValue());

        if(isAllPass){
            description = ResManager.loadKDString("质检任务质检合格","TaskInspectSubmitPlugin_0", "fi-qitc-opplugin");
        }else{
            description = ResManager.loadKDString("质检任务质检不合格","TaskInspectSubmitPlugin_1", "fi-qitc-opplugin");
            // Only a failed inspection adds currenthandler, so on a pass that key is absent from
            // the map given to saveStateChange.
            customParams.put("currenthandler",reformPerson);
        }
        customParams.put("description", description);

        // The trace is written after the task update, inside the same transaction step, and
        // carries the localized pass or fail text as its description.
        TaskTraceEntityUtil.saveStateChange(customParams);
        log.info("任务处理质检，提交成功，任务ID："+taskId+"，处理人ID："+personId);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null){
            return;
        }
        DynamicObject rootEntityDo = dataEntities[0];
        // As in the save plugin, taskId and pageId come from the option variables, and the rows of
        // qcattachment are stored as INSPECT attachments.
        Long taskId = Long.valueOf(this.getOption().getVariableValue("taskId"));
        String pageId = this.getOption().getVariableValue("pageId");

        // 保存附件
        DynamicObjectCollection attachmentCols = rootEntityDo.getDynamicObjectCollection("qcattachment");
        TaskApprovalHelper.saveAttachments(attachmentCols,pageId,taskId, AttachmentTypeEnum.INSPECT.getValue());
    }
}
