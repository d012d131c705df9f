/*
 * Reads a bill's metadata for the task-bill pages: its fields, its form's buttons and its labels,
 * each as key -> caption.
 */
package kd.fi.qitc.formplugin.util;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * @description: 元数据工具类
 */
public class MetaDataUtil {

    public static void fetchBillAttritubeInfo(String entityNumber, Map<String, Object> fieldInfoMap,
                                              Map<String, Object> btnInfoMap, Map<String, Object> labelInfoMap) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        for (MainEntityType.Field field : entityType.getFields()) {
            fieldInfoMap.put(field.key, field.caption);
        }
        btnInfoMap.putAll(entityType.getButtons());
        labelInfoMap.putAll(entityType.getLabels());
    }
}
