/*
 * The stage a task attachment belongs to. A value is the constant's name.
 */
package kd.fi.qitc.common.enums;

/**
 * @description: 任务附件类型
 */
public enum AttachmentTypeEnum {
    INSPECT, // 质检附件
    RECTIFY; // 整改附件

    public String getValue() {
        return name();
    }
}
