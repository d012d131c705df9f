/*
 * Helpers of the approval pages. saveAttachments replaces a task's attachments of one type
 * (bfqc_taskattachment) with one record per attachment row of the page.
 */
package kd.fi.qitc.formplugin.approval;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 任务处理页面帮助类
 */
public class TaskApprovalHelper {

    /**
     * This is the entity key used by both the delete and the new records.
     */
    private static final String TASK_ATTACHMENT = "bfqc_taskattachment";

    /**
     * Whether an attachment is replaced depends on its task and type, not on the page: pageId is
     * only stored on each new record.
     */
    public static void saveAttachments(DynamicObjectCollection attachmentCols, String pageId, Long taskId, String type) {
        // Everything of this task and type is deleted first, from any page, while attachments of
        // the other type stay. An empty collection therefore removes all attachments of that type.
        DeleteServiceHelper.delete(TASK_ATTACHMENT, new QFilter[]{new QFilter("taskid", "=", taskId), new QFilter("type", "=", type)});
        List<DynamicObject> attachments = new ArrayList<>();
        for (DynamicObject item : attachmentCols) {
            DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject(TASK_ATTACHMENT);
            attachment.set("taskid", taskId);
            attachment.set("type", type);
            attachment.set("name", item.getString("name"));
            attachment.set("url", item.getString("url"));
            attachment.set("pageid", pageId);
            attachments.add(attachment);
        }
        // All rows are saved in one call.
        SaveServiceHelper.save(attachments.toArray(new DynamicObject[0]));
    }
}
