/*
 * The type of a quality message record, one pair or single per stage: inspection passed or failed,
 * rectification reply, review passed (REVIEW_1) or returned. A value is the constant's name.
 */
package kd.fi.qitc.common.enums;

/**
 * @description: 质检信息类型
 */
public enum ApprovalMsgTypeEnum {
    INSPECT_1, // 质检合格
    INSPECT_2, // 质检不合格
    RECTIFY_1, // 整改回复
    REVIEW_1, // 复核通过
    REVIEW_2; // 复核退回

    public String getValue() {
        return name();
    }
}
