/*
 * Validates a rectification submit on the bfqc_taskapproval_rectify entity. It walks the
 * failed-point rows and collects one message for each row that needs a rectify reply but has none.
 * The collected messages are joined into a single Error-level entry per entity, which fails
 * validation for that entity.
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
 * 任务处理整改_提交,校验插件
 */
public class TaskRectifySubmitValidatorPlugin extends AbstractValidator {
    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // The entity key ties this validator to the rectification form.
        this.setEntityKey("bfqc_taskapproval_rectify");
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            String checkInfoMsg = validatorCheckInfo(dataEntity);
            if(StringUtils.isNotBlank(checkInfoMsg)){
                errorMsg.append(checkInfoMsg);
            }
            if (StringUtils.isNotBlank(errorMsg)) {
                // Removes the trailing newline, so two blank rows give "X\nY".
                errorMsg.deleteCharAt(errorMsg.length()-1);
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    /**
     * 校验整改回复完整性
     */
    private String validatorCheckInfo(ExtendedDataEntity dataEntity){
        StringBuilder errorMsg = new StringBuilder();
        DynamicObject rootEntity = dataEntity.getDataEntity();
        // 子单据
        DynamicObjectCollection checkCols = rootEntity.getDynamicObjectCollection("entryentity_failure");

        for (DynamicObject item : checkCols){
            // pointname2 fills the message placeholder, and msgtype2 decides whether a reply is
            // required.
            String name = item.getString("pointname2");
            String submitType = item.getString("msgtype2");

            // 复检不合格以上质检点都要填写整改回复
            if(!ApprovalMsgTypeEnum.REVIEW_1.getValue().equals(submitType)){
                // 整改信息非空校验
                if(StringUtils.isBlank(item.getString("recifyinfo"))){
                    // Rows whose msgtype2 equals REVIEW_1 are exempt. Any other value, including a
                    // blank one, requires recifyinfo, so such a row with an empty reply adds one
                    // line here.
                    String str = ResManager.loadKDString("请填写“%1$s”质检点的整改回复。","TaskRectifySubmitValidatorPlugin_0", "fi-qitc-opplugin");
                    errorMsg.append(String.format(str,name)).append("\n");
                }
            }
        }
        return errorMsg.toString();
    }
}
