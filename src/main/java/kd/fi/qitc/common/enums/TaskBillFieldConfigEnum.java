/*
 * The task fields a task bill's field-mapping rows may fill. ORG is the row every task bill must
 * have; its field key is the task's org field.
 */
package kd.fi.qitc.common.enums;

/**
 * @description: 任务单字段映射配置
 */
public enum TaskBillFieldConfigEnum {
    ORG("org"); // 组织

    private final String fieldKey;

    TaskBillFieldConfigEnum(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
