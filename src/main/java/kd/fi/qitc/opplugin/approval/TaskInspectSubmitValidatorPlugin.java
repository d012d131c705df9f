/*
 * Validates an inspection submit on the bfqc_taskapproval_inspect entity. For each data entity it
 * gathers messages from two checks. The first requires a checkinfo note on every check row. The
 * second requires a reformperson whenever any row failed. The messages are joined into one text,
 * and an entity with any message gets a single Error-level entry.
 */
package kd.fi.qitc.opplugin.approval;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.util.CollectionUtils;

/**
 * 任务处理质检_提交,校验插件
 */
public class TaskInspectSubmitValidatorPlugin extends AbstractValidator {
    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // The entity key ties this validator to the inspection form.
        this.setEntityKey("bfqc_taskapproval_inspect");
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // Messages from both checks are appended in order, and each line ends with a newline.
            StringBuilder errorMsg = new StringBuilder();
            String checkInfoMsg = validatorCheckInfo(dataEntity);
            if(StringUtils.isNotBlank(checkInfoMsg)){
                errorMsg.append(checkInfoMsg);
            }
            String checkRectiferMsg = validatorRectifer(dataEntity);
            if(StringUtils.isNotBlank(checkRectiferMsg)){
                errorMsg.append(checkRectiferMsg);
            }
            if (StringUtils.isNotBlank(errorMsg)) {
                // Drops only the final newline; for example, "A\nB\n" becomes "A\nB".
                errorMsg.deleteCharAt(errorMsg.length()-1);
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    /**
     * 校验质检信息完整性
     */
    private String validatorCheckInfo(ExtendedDataEntity dataEntity){
        StringBuilder errorMsg = new StringBuilder();
        DynamicObject rootEntity = dataEntity.getDataEntity();

        // The loop below reads this entry directly, so the form must supply entryentitycheck.
        DynamicObjectCollection checkCols = rootEntity.getDynamicObjectCollection("entryentitycheck");

        for (DynamicObject item : checkCols){
            // The check point's name is read through the point reference and fills the %1$s
            // placeholder of the message.
            String name = item.getString("point.name");
            // 质检说明非空校验
            if(StringUtils.isBlank(item.getString("checkinfo"))){
                String str = ResManager.loadKDString("请给名称为“%1$s”的“质检点”填写“质检说明”。","TaskInspectSubmitValidatorPlugin_0", "fi-qitc-opplugin");
                // One line is added per row with a blank checkinfo, so three blank rows give three
                // lines.
                errorMsg.append(String.format(str,name)).append("\n");
            }
        }
        return errorMsg.toString();
    }

    /**
     * 校验整改人
     */
    private String validatorRectifer(ExtendedDataEntity dataEntity) {
        StringBuilder errorMsg = new StringBuilder();
        DynamicObject rootEntityDo = dataEntity.getDataEntity();

        DynamicObjectCollection checkCols = rootEntityDo.getDynamicObjectCollection("entryentitycheck");
        boolean isAllPass = true;
        if(CollectionUtils.isNotEmpty(checkCols)) {
            // An empty or null entry leaves isAllPass true, so no rectifier is demanded when there
            // are no rows.
            isAllPass = checkCols.stream().allMatch(c -> c.getBoolean("checksuccess"));
        }

        // A rectifier id of 0 is treated as no rectifier chosen.
        long reformPerson = rootEntityDo.getLong("reformperson.id");
        // 质检不通过，判断整改人是否存在
        if(!isAllPass && reformPerson==0L){
            // This message appears only when some row failed and the id is 0; all-pass submits
            // skip it.
            String str = ResManager.loadKDString("请选择“整改人”。","TaskInspectSubmitValidatorPlugin_1", "fi-qitc-opplugin");
            errorMsg.append(str).append("\n");
        }
        return errorMsg.toString();
    }
}
