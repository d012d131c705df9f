/*
 * How a quality message record was written: SAVE is a draft that the next save or submit of the
 * same stage replaces, SUBMIT is final. A value is the constant's name.
 */
package kd.fi.qitc.common.enums;

/**
 * @description: 质检信息提交类型
 */
public enum ApprovalMsgSubmitEnum {
    SAVE, // 保存
    SUBMIT; // 提交

    public String getValue() {
        return name();
    }
}
