/*
 * Validates a review submit on the bfqc_taskapproval_review entity. For each data entity it
 * collects one line for each quality point that lacks a required review reply, plus a line when no
 * reformer is chosen. The lines are joined with newlines and reported as a single error on that
 * entity, which blocks the submit operation.
 */
package kd.fi.qitc.opplugin.approval;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.qitc.common.enums.ApprovalMsgTypeEnum;

/**
 * 任务质检复核提交校验
 *
 */
public class TaskReviewSubmitValidatorPlugin extends AbstractValidator {

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Binds the validator to this entity key; the submit plugin adds it in onAddValidators.
        this.setEntityKey("bfqc_taskapproval_review");
    }

    @Override
    public void validate() {
        // 当前单据
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuilder errorMsg = new StringBuilder();

            // 检查意见
            String checkInfoMsg = this.validatorCheckInfo(dataEntity);
            if (StringUtils.isNotBlank(checkInfoMsg)) {
                errorMsg.append(checkInfoMsg);
            }

            // 整改人
            String checkRectiferMsg = this.validatorRectifer(dataEntity);
            if (StringUtils.isNotBlank(checkRectiferMsg)) {
                errorMsg.append(checkRectiferMsg);
            }

            // Every collected line ends in a newline, so dropping the last character trims only
            // the trailing one; two unanswered points give two lines with no blank line at the
            // end.
            if (StringUtils.isNotBlank(errorMsg)) {
                errorMsg.deleteCharAt(errorMsg.length() - 1);
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    /**
     * 校验检查意见
     *
     */
    private String validatorCheckInfo(ExtendedDataEntity dataEntity) {
        StringBuilder errorMsg = new StringBuilder();
        DynamicObject rootEntity = dataEntity.getDataEntity();
        // 不通过分录
        DynamicObjectCollection failureCols =
            rootEntity.getDynamicObjectCollection("entryentity_failure");
        // A failure row needs no reply when its msgtype3 equals the REVIEW_1 value; otherwise a
        // non-blank reviewinfo2 is required.
        for (DynamicObject item : failureCols) {
            String name = item.getString("pointname2");
            String submitType = item.getString("msgtype3");
            if (ApprovalMsgTypeEnum.REVIEW_1.getValue().equals(submitType)
                || !StringUtils.isBlank(item.getString("reviewinfo2"))) {
                continue;
            }
            String msgTemplate =
                ResManager.loadKDString("请填写“%1$s”质检点的复核回复。", "TaskReviewSubmitValidatorPlugin_0",
                    "fi-qitc-opplugin");
            // The point name from pointname2 fills %1$s, so each unanswered point produces its own
            // line.
            errorMsg.append(String.format(msgTemplate, name)).append("\n");
        }
        // 通过分录
        DynamicObjectCollection successCols =
            rootEntity.getDynamicObjectCollection("entryentity_success");
        for (DynamicObject item : successCols) {
            boolean checkNoPass = item.getBoolean("checknopass");
            String name = item.getString("pointname1");
            // A success row needs a reply only when checknopass is ticked; for example a ticked
            // row with blank reviewinfo1 adds one line, while an unticked row adds none.
            if (checkNoPass && StringUtils.isBlank(item.getString("reviewinfo1"))) {
                String msgTemplate =
                    ResManager.loadKDString("请填写“%1$s”质检点的复核回复。", "TaskReviewSubmitValidatorPlugin_0",
                        "fi-qitc-opplugin");
                errorMsg.append(String.format(msgTemplate, name)).append("\n");
            }
        }
        return errorMsg.toString();
    }

    /**
     * 校验整改人
     *
     */
    private String validatorRectifer(ExtendedDataEntity dataEntity) {
        StringBuilder errorMsg = new StringBuilder();
        DynamicObject rootEntityDo = dataEntity.getDataEntity();
        boolean isComplete = false;

        // 1、整改中校验
        long reformPerson = rootEntityDo.getLong("reformperson.id");
        // Since isComplete is false, a reformperson id of 0 always adds the reformer message, so
        // every submit needs a reformer, even one where no point is returned.
        if (!isComplete && reformPerson == 0) {
            String msg =
                ResManager.loadKDString("请选择“整改人”。", "TaskInspectSubmitValidatorPlugin_1", "fi-qitc-opplugin");
            errorMsg.append(msg).append("\n");
        }
        return errorMsg.toString();
    }

}
