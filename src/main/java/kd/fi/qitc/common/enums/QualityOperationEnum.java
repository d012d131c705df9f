/*
 * The operations on a quality task, as trace records and the assignment checks name them. A value
 * is the constant's name; CACEL_RECYCLE keeps the spelling its callers use.
 */
package kd.fi.qitc.common.enums;

/**
 * @description: 质检任务操作
 */
public enum QualityOperationEnum {
    RECYCLE, // 回收
    CACEL_RECYCLE, // 取消回收
    PENDING, // 暂挂
    CANCEL_PENDING, // 取消暂挂
    DESERT, // 废弃
    INSPECT_SUBMIT, // 质检提交
    RECTIFY_SUBMIT, // 整改提交
    REVIEW_SUBMIT, // 复核提交
    ASSIGN_NOW, // 立即分配
    TASK_ALLOCATION, // 任务分配
    REDISTRIBUTE; // 重新分配

    public String getValue() {
        return name();
    }
}
