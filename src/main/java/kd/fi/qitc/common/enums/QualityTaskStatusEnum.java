/*
 * The states of a quality task (taskstate) and the steps of its process (processstep). A value is
 * the constant's name, so every value is distinct; the names are those the task messages show.
 */
package kd.fi.qitc.common.enums;

/**
 * @description: 质检任务状态及任务进程
 */
public enum QualityTaskStatusEnum {
    TO_BE_DIS("待分配"),
    DIS_EXCEPTION("分配异常"),
    RECYCLE("回收"),
    CHECKING("待质检"),
    RECTIFY("整改中"),
    REVIEW("复核中"),
    PAUSE_CHECKING("质检暂挂"),
    PAUSE_RECTIFY("整改暂挂"),
    PAUSE_REVIEW("复核暂挂"),
    DEPRECATED("废弃"),
    QUA_CHECK_COMPLETED("质检完成"),
    // 任务进程
    TO_BE_ALLOCATED("待分配"),
    PROCESSING("处理中"),
    COMPLETED("已完成");

    private final String name;

    QualityTaskStatusEnum(String name) {
        this.name = name;
    }

    public String getValue() {
        return name();
    }

    public String getName() {
        return name;
    }

    /** The constant of that value, or null when the value is unknown. */
    public static QualityTaskStatusEnum getTaskState(String value) {
        for (QualityTaskStatusEnum state : values()) {
            if (state.getValue().equals(value)) {
                return state;
            }
        }
        return null;
    }
}
