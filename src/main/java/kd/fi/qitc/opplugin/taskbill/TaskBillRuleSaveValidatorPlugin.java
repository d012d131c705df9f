/*
 * Validates a "bfqc_taskbill" record before it is saved. Five checks run on each record: the bound
 * bill must be unique; the field-mapping entry must include an organisation row; each mapped
 * source field must resolve in the bound entity's property tree, with a matching name and, for the
 * organisation row, an organisation-type property; subject fields must exist among the entity's
 * filter fields; and button numbers must exist in the bill's metadata. Each check returns null or
 * a message with its entry-name prefix. validate joins the non-null messages into one error per
 * record.
 */
package kd.fi.qitc.opplugin.taskbill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.qitc.common.enums.TaskBillFieldConfigEnum;
import kd.fi.qitc.formplugin.util.MetaDataUtil;

/**
 * @description 任务单保存校验
 */
public class TaskBillRuleSaveValidatorPlugin extends AbstractValidator {
    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Limits the validator to the "bfqc_taskbill" entity.
        setEntityKey("bfqc_taskbill");
    }

    @Override
    public void validate() {
        // The checks are independent, so a record can report several failures at once, each on its
        // own line.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            String bindBillError = validatorBindBill(dataEntity);
            if (StringUtils.isNotEmpty(bindBillError)) {
                errorMsg.append(bindBillError).append("\n");
            }
            String entryOrgError = validatorSystemRecord(dataEntity);
            if (StringUtils.isNotEmpty(entryOrgError)) {
                errorMsg.append(entryOrgError).append("\n");
            }
            String fieldNumberError = validatorSourceFieldNumber(dataEntity);
            if (StringUtils.isNotEmpty(fieldNumberError)) {
                errorMsg.append(fieldNumberError).append("\n");
            }
            String billFieldError = validatorBillField(dataEntity);
            if (StringUtils.isNotEmpty(billFieldError)) {
                errorMsg.append(billFieldError).append("\n");
            }
            String btnNumberError = validatorBtnNumber(dataEntity);
            if (StringUtils.isNotEmpty(btnNumberError)) {
                errorMsg.append(btnNumberError).append("\n");
            }
            if (errorMsg.length() > 0) {
                // Drops the trailing "\n" left by the last appended message.
                errorMsg.deleteCharAt(errorMsg.length() - 1);
                addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    /**
     * 1、绑定单据不可重复
     */
    private String validatorBindBill(ExtendedDataEntity dataEntity) {
        // Fails if another task bill already binds the same bill. Example: while editing record
        // 100 bound to bill X, any other record bound to X makes exists return true.
        String errorMsg = null;
        DynamicObject dyo = dataEntity.getDataEntity();
        long id = dyo.getLong("id");
        String bindBillId = dyo.getString("bindbill.id");
        // 按绑定单据查重，排除自身
        QFilter filter1 = new QFilter("bindbill", "=", bindBillId);
        QFilter[] filters;
        // An id of 0 is an unsaved new record, so there is no self-row to exclude and the bindbill
        // filter is used alone.
        if (id == 0) {
            filters = new QFilter[]{filter1};
        } else {
            QFilter filter2 = new QFilter("id", "!=", id);
            filters = new QFilter[]{filter1, filter2};
        }
        if (QueryServiceHelper.exists("bfqc_taskbill", filters)) {
            errorMsg = ResManager.loadKDString("单据已经存在。", "TaskBillRuleSaveValidatorPlugin_0", "fi-qitc-opplugin");
        }
        return errorMsg;
    }

    /**
     * 2、必须包含一条组织分录
     */
    private String validatorSystemRecord(ExtendedDataEntity dataEntity) {
        // Collects every "fieldconfiguration" value of the field-mapping rows and requires the ORG
        // key among them. An empty entry therefore fails, and duplicate org rows are accepted.
        String entryName = ResManager.loadKDString("字段映射", "TaskBillRuleSaveValidatorPlugin_3", "fi-qitc-opplugin");
        StringBuilder error = new StringBuilder(entryName)
                .append(ResManager.loadKDString("分录：", "TaskBillRuleSaveValidatorPlugin_1", "fi-qitc-opplugin"));
        DynamicObjectCollection taskBillCols = dataEntity.getDataEntity().getDynamicObjectCollection("entryentityfield");
        // 2、判断是否存在组织分类的基本信息
        Set<String> containsName = new HashSet<>();
        for (DynamicObject obj : taskBillCols) {
            String name = (String) obj.get("fieldconfiguration");
            containsName.add(name);
        }
        if (!containsName.contains(TaskBillFieldConfigEnum.ORG.getFieldKey())) {
            error.append(ResManager.loadKDString("缺少系统默认分录，即任务池显示字段为[组织]的分录",
                    "TaskBillRuleSaveValidatorPlugin_4", "fi-qitc-opplugin"));
            return error.toString();
        }
        return null;
    }

    /**
     * 3、源数据字段编号
     */
    private String validatorSourceFieldNumber(ExtendedDataEntity dataEntity) {
        // Resolves each mapping row's "sourcefieldnumber" against the bound entity's full property
        // tree, and all failures are gathered under one prefix. A blank number fails, and so does
        // a number whose last segment has no path in the tree. Otherwise the two helpers check the
        // number's full path and the row's stored name.
        boolean isError = false;
        String entryName = ResManager.loadKDString("字段映射", "TaskBillRuleSaveValidatorPlugin_3", "fi-qitc-opplugin");
        StringBuilder error = new StringBuilder(entryName)
                .append(ResManager.loadKDString("分录：", "TaskBillRuleSaveValidatorPlugin_1", "fi-qitc-opplugin"));
        DynamicObjectCollection taskBillCols = dataEntity.getDataEntity().getDynamicObjectCollection("entryentityfield");

        DynamicObject taskBillDo = dataEntity.getDataEntity();
        String entityNumber = taskBillDo.getString("bindbill.number");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(entityType, null);

        for (DynamicObject obj : taskBillCols) {
            String fieldConfiguration = obj.getString("fieldconfiguration");
            String sourceFieldNumber = obj.getString("sourcefieldnumber");
            String sourceFieldName = obj.getString("sourcefieldname");

            if (StringUtils.isNotEmpty(sourceFieldNumber)) {
                // The dot is escaped because split takes a regex. For "entryentity.material", the
                // validId is "material".
                String[] nodeIds = sourceFieldNumber.split("\\.");
                String validId = nodeIds[nodeIds.length - 1];
                String validNumber = generateValidNumber(entityNumber, root, validId);
                if (StringUtils.isNotEmpty(validNumber)) {
                    isError = validSourceFieldNumber(isError, error, entityNumber, entityType, fieldConfiguration, sourceFieldNumber, validId, validNumber);
                    isError = validSourceFieldName(isError, error, root, sourceFieldName, validId);
                } else {
                    error.append(ResManager.loadKDString("“字段映射”中设置的“单据字段”不属于当前“来源单据”的实体字段。",
                            "TaskBillRuleSaveValidatorPlugin_8", "fi-qitc-opplugin"));
                    isError = true;
                }
            } else {
                error.append(ResManager.loadKDString("“字段映射”中设置的“单据字段”不属于当前“来源单据”的实体字段。",
                        "TaskBillRuleSaveValidatorPlugin_8", "fi-qitc-opplugin"));
                isError = true;
            }
        }
        return isError ? error.toString() : null;
    }

    /**
     * Compares the tree node's display text with the stored "sourcefieldname". If the id has no
     * node, isError is returned unchanged. The flag is only ever raised, so errors from earlier
     * rows are kept.
     */
    private static boolean validSourceFieldName(boolean isError, StringBuilder error, TreeNode root, String sourceFieldName, String validId) {
        TreeNode resultNode = root.getTreeNode(validId);
        if (resultNode != null) {
            String nodeText = resultNode.getText();
            if (!nodeText.equals(sourceFieldName)) {
                error.append(String.format(ResManager.loadKDString("“字段映射”中设置的“单据字段”（%1$s）不属于当前“来源单据”的实体字段。",
                        "TaskBillRuleSaveValidatorPlugin_7", "fi-qitc-opplugin"), sourceFieldName));
                isError = true;
            }
        }
        return isError;
    }

    /**
     * The stored number must equal the path rebuilt from the tree; a shortened or wrong prefix
     * fails. For the ORG row, the tree is rebuilt with only OrgProp properties of this entity. If
     * the id no longer resolves to the same path there, the field is not of organisation type.
     */
    private boolean validSourceFieldNumber(boolean isError, StringBuilder error, String entityNumber, MainEntityType entityType,
                                           String fieldConfiguration, String sourceFieldNumber, String validId, String validNumber) {
        if (sourceFieldNumber.equals(validNumber)) {
            if (TaskBillFieldConfigEnum.ORG.getFieldKey().equals(fieldConfiguration)) {
                HashSet<String> selectedEntitySet = new HashSet<>();
                selectedEntitySet.add(entityNumber);
                PropTreeBuildOption option = new PropTreeBuildOption(selectedEntitySet, OrgProp.class);
                TreeNode orgRoot = FormTreeBuilder.buildDynamicPropertyTree(entityType, option);
                String validTypeNumber = generateValidNumber(entityNumber, orgRoot, validId);
                if (!sourceFieldNumber.equals(validTypeNumber)) {
                    error.append(String.format(ResManager.loadKDString("“字段映射”中“任务字段”为“组织”对应的“单据字段”（%1$s），不属于“组织”类型。",
                            "TaskBillRuleSaveValidatorPlugin_12", "fi-qitc-opplugin"), sourceFieldNumber));
                    isError = true;
                }
            }
        } else {
            error.append(ResManager.loadKDString("“字段映射”中设置的“单据字段”不属于当前“来源单据”的实体字段。",
                    "TaskBillRuleSaveValidatorPlugin_8", "fi-qitc-opplugin"));
            isError = true;
        }
        return isError;
    }

    /**
     * 源数据字段编号
     */
    private String generateValidNumber(String entityNumber, TreeNode root, String validId) {
        // Builds the dotted field path from the node path to validId. The entity's own number and
        // "billhead" ids are removed, so a header field has no prefix. Example: if the path were
        // [bill number, "entryentity", "material"], the result is "entryentity.material". A
        // missing or single-element path gives null, which callers treat as not found.
        String validNumber = null;
        List<String> childPath = root.getChildPath(validId);
        if (CollectionUtils.isNotEmpty(childPath) && childPath.size() > 1) {
            Iterator<String> iterator = childPath.iterator();
            while (iterator.hasNext()) {
                String nodeId = iterator.next();
                if (entityNumber.equals(nodeId) || "billhead".equals(nodeId)) {
                    iterator.remove();
                }
            }
            validNumber = String.join(".", childPath);
        }
        return validNumber;
    }

    /**
     * 4、单据字段是否存在
     */
    private String validatorBillField(ExtendedDataEntity dataEntity) {
        // Checks each "entryentitysubject" row's "billfield" against the bound entity's full
        // filter field names. Unknown names are each reported. Any number of blank rows adds one
        // "cannot be empty" message at the end.
        String entryName = ResManager.loadKDString("任务主题", "TaskBillRuleSaveValidatorPlugin_9", "fi-qitc-opplugin");
        boolean isError = false;
        boolean emptyFlag = false;
        StringBuilder error = new StringBuilder(entryName)
                .append(ResManager.loadKDString("分录：", "TaskBillRuleSaveValidatorPlugin_1", "fi-qitc-opplugin"));
        DynamicObjectCollection taskBillCols = dataEntity.getDataEntity().getDynamicObjectCollection("entryentitysubject");

        DynamicObject taskBillDo = dataEntity.getDataEntity();
        String entityNumber = taskBillDo.getString("bindbill.number");
        Set<String> fullFieldNameSet = getEntityFieldNameSet(entityNumber);


        for (DynamicObject obj : taskBillCols) {
            String billField = (String) obj.get("billfield");
            if (StringUtils.isEmpty(billField)) {
                isError = true;
                emptyFlag = true;
            } else {
                if (!fullFieldNameSet.contains(billField)) {
                    error.append(String.format(ResManager.loadKDString("未找到“单据字段”：%1$s。",
                            "TaskBillRuleSaveValidatorPlugin_10", "fi-qitc-opplugin"), billField));
                    isError = true;
                }
            }
        }
        if (isError && emptyFlag) {
            error.append(ResManager.loadKDString("“单据字段”不能为空。", "TaskBillRuleSaveValidatorPlugin_13", "fi-qitc-opplugin"));
        }
        return isError ? error.toString() : null;
    }

    /**
     * Gathers the full field names of the entity's filter fields into a set, so each subject row
     * is checked by one lookup.
     */
    private Set<String> getEntityFieldNameSet(String entityNumber) {
        Set<String> fullFieldNameSet = new HashSet<>(16);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        EntityTypeUtil typeUtil = new EntityTypeUtil();
        List<FilterField> allFieldList = typeUtil.getFilterFields(entityType, false);
        for (FilterField filterField : allFieldList) {
            String fullFieldName = filterField.getFullFieldName();
            fullFieldNameSet.add(fullFieldName);
        }
        return fullFieldNameSet;
    }


    /**
     * 5、按钮编号是否存在
     */
    private String validatorBtnNumber(ExtendedDataEntity dataEntity) {
        // Fills btnInfoMap from the bound bill's metadata and requires every "entity_settingbtn"
        // row's "btnnumber" to be a key in it. Each missing number adds its own message.
        boolean isError = false;
        String entryName = ResManager.loadKDString("单据权限配置", "TaskBillRuleSaveValidatorPlugin_14", "fi-qitc-opplugin");
        StringBuilder error = new StringBuilder(entryName)
                .append(ResManager.loadKDString("分录：", "TaskBillRuleSaveValidatorPlugin_1", "fi-qitc-opplugin"));
        DynamicObjectCollection taskBillCols = dataEntity.getDataEntity().getDynamicObjectCollection("entity_settingbtn");

        DynamicObject taskBillDo = dataEntity.getDataEntity();
        String entityNumber = taskBillDo.getString("bindbill.number");
        Map<String, Object> fieldInfoMap = new HashMap<>(16);
        Map<String, Object> btnInfoMap = new HashMap<>(16);
        Map<String, Object> labelInfoMap = new HashMap<>(16);
        MetaDataUtil.fetchBillAttritubeInfo(entityNumber, fieldInfoMap, btnInfoMap, labelInfoMap);
        for (DynamicObject obj : taskBillCols) {
            String btnNumber = (String) obj.get("btnnumber");
            // A row with no button number is looked up as null. Unless the map holds a null key,
            // it is reported as missing.
            if (!btnInfoMap.containsKey(btnNumber)) {
                error.append(String.format(ResManager.loadKDString("未找到“表单按钮”的“编码”：%1$s。",
                        "TaskBillRuleSaveValidatorPlugin_11", "fi-qitc-opplugin"), btnNumber));
                isError = true;
            }
        }
        return isError ? error.toString() : null;
    }
}
