/*
 * Stores the check notes of the approval pages as quality message records (bfqc_qualitymsgrecord),
 * one per entry row: the task, the point's name, the note, the message type and the submit type.
 * The task's draft (SAVE) records of the same stage, known by their message types, are deleted
 * first, so a second save replaces the first and a submit replaces the drafts.
 */
package kd.fi.qitc.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.common.enums.ApprovalMsgSubmitEnum;
import kd.fi.qitc.common.enums.ApprovalMsgTypeEnum;

/**
 * @description: 质检信息保存
 */
public class QualityMsgRecordSaveHelper {

    /**
     * This is the entity key shared by the delete filter and the new records, so drafts are found
     * where the records are written.
     */
    private static final String QUALITY_MSG_RECORD = "bfqc_qualitymsgrecord";

    /** 质检信息：合格或不合格 */
    public static void saveInspectMessage(DynamicObjectCollection checkCols, Long taskId, ApprovalMsgSubmitEnum submitType) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject item : checkCols) {
            // A row whose checksuccess is true becomes INSPECT_1, and any other row becomes
            // INSPECT_2.
            ApprovalMsgTypeEnum msgType = item.getBoolean("checksuccess") ? ApprovalMsgTypeEnum.INSPECT_1 : ApprovalMsgTypeEnum.INSPECT_2;
            // The point's name is read through the point reference of the row.
            records.add(newRecord(taskId, item.getString("point.name"), item.getString("checkinfo"), msgType, submitType));
        }
        // Both inspect types are passed, so a draft point saved as failed and re-saved as passed
        // leaves only the new record.
        replaceDrafts(taskId, records, ApprovalMsgTypeEnum.INSPECT_1, ApprovalMsgTypeEnum.INSPECT_2);
    }

    /** 整改回复 */
    public static void saveRectifyMessage(DynamicObjectCollection failureCols, Long taskId, ApprovalMsgSubmitEnum submitType) {
        // Each row of failureCols becomes one RECTIFY_1 record.
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject item : failureCols) {
            records.add(newRecord(taskId, item.getString("pointname2"), item.getString("recifyinfo"), ApprovalMsgTypeEnum.RECTIFY_1, submitType));
        }
        // Only the single rectify type is cleared, so inspect and review drafts of the task stay.
        replaceDrafts(taskId, records, ApprovalMsgTypeEnum.RECTIFY_1);
    }

    /** 复核意见：勾选退回（不通过分录）或不通过（通过分录）为退回，否则为复核通过 */
    public static void saveReviewMessage(DynamicObjectCollection failureCols, DynamicObjectCollection successCols, Long taskId,
                                         ApprovalMsgSubmitEnum submitType) {
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject item : failureCols) {
            // Rows of the failure entry read their flag and text from the "2" fields. A ticked
            // checkreback makes REVIEW_2 (returned); otherwise the row is REVIEW_1.
            ApprovalMsgTypeEnum msgType = item.getBoolean("checkreback") ? ApprovalMsgTypeEnum.REVIEW_2 : ApprovalMsgTypeEnum.REVIEW_1;
            records.add(newRecord(taskId, item.getString("pointname2"), item.getString("reviewinfo2"), msgType, submitType));
        }
        for (DynamicObject item : successCols) {
            // Rows of the success entry use the "1" fields and the checknopass flag instead, but
            // map to the same two types.
            ApprovalMsgTypeEnum msgType = item.getBoolean("checknopass") ? ApprovalMsgTypeEnum.REVIEW_2 : ApprovalMsgTypeEnum.REVIEW_1;
            records.add(newRecord(taskId, item.getString("pointname1"), item.getString("reviewinfo1"), msgType, submitType));
        }
        // Records of both entries are replaced together. Deleting drafts of only one review type
        // would leave a stale draft when a row flips between passed and returned.
        replaceDrafts(taskId, records, ApprovalMsgTypeEnum.REVIEW_1, ApprovalMsgTypeEnum.REVIEW_2);
    }

    /**
     * The record is only built here and is saved by replaceDrafts. Message and submit types are
     * stored as the enum constants' names.
     */
    private static DynamicObject newRecord(Long taskId, String pointName, String msgInfo, ApprovalMsgTypeEnum msgType,
                                           ApprovalMsgSubmitEnum submitType) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(QUALITY_MSG_RECORD);
        record.set("taskid", taskId);
        record.set("pointname", pointName);
        record.set("msginfo", msgInfo);
        record.set("msgtype", msgType.getValue());
        record.set("submittype", submitType.getValue());
        return record;
    }

    /**
     * The delete runs before the save, and the new records are not yet stored, so they are never
     * caught by it. Only SAVE records of the listed types are removed. For example, a task with a
     * SAVE INSPECT_1, a SAVE INSPECT_2 and a SUBMIT INSPECT_1 keeps just the SUBMIT record before
     * the new ones are added.
     */
    private static void replaceDrafts(Long taskId, List<DynamicObject> records, ApprovalMsgTypeEnum... stageTypes) {
        // The "in" filter is given the constants' names, the same strings newRecord stores in
        // msgtype.
        List<String> msgTypes = Arrays.stream(stageTypes).map(ApprovalMsgTypeEnum::getValue).collect(Collectors.toList());
        DeleteServiceHelper.delete(QUALITY_MSG_RECORD, new QFilter[]{new QFilter("taskid", "=", taskId),
                new QFilter("submittype", "=", ApprovalMsgSubmitEnum.SAVE.getValue()), new QFilter("msgtype", "in", msgTypes)});
        // With no rows, the drafts are still deleted and an empty array is saved.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
