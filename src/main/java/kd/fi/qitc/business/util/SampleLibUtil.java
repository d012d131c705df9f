/*
 * Keeps a sample library's (bfqc_samplelib) counts and status. validtotalnum is the number of valid
 * tasks drawn into it, inspectednum and qualifiednum count the finished and the passed ones. A
 * library is complete once inspectednum reaches validtotalnum.
 */
package kd.fi.qitc.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 样本库工具类
 */
public class SampleLibUtil {

    public static final String SAMPLE_LIB = "bfqc_samplelib";
    public static final String STATUS_TO_BE_ASSIGNED = "A"; // 待分配
    public static final String STATUS_COMPLETE = "C"; // 已完成

    /** Adds delta, which may be negative, to the library's valid total. */
    public static void updateValidTotalNum(int delta, long sampleLibId) {
        DynamicObject sampleLib = load(sampleLibId);
        sampleLib.set("validtotalnum", sampleLib.getLong("validtotalnum") + delta);
        save(sampleLib);
    }

    public static void changeToComplete(long sampleLibId) {
        DynamicObject sampleLib = load(sampleLibId);
        if (sampleLib.getLong("inspectednum") >= sampleLib.getLong("validtotalnum")) {
            sampleLib.set("status", STATUS_COMPLETE);
            save(sampleLib);
        }
    }

    public static void changeToAssign(long sampleLibId) {
        DynamicObject sampleLib = load(sampleLibId);
        sampleLib.set("status", STATUS_TO_BE_ASSIGNED);
        save(sampleLib);
    }

    /** Counts one more finished task, and one more passed task when it passed. */
    public static void inspectSubmit(boolean isAllPass, long sampleLibId) {
        DynamicObject sampleLib = load(sampleLibId);
        sampleLib.set("inspectednum", sampleLib.getLong("inspectednum") + 1);
        if (isAllPass) {
            sampleLib.set("qualifiednum", sampleLib.getLong("qualifiednum") + 1);
        }
        save(sampleLib);
        changeToComplete(sampleLibId);
    }

    private static DynamicObject load(long sampleLibId) {
        return BusinessDataServiceHelper.loadSingle(sampleLibId, SAMPLE_LIB);
    }

    private static void save(DynamicObject sampleLib) {
        SaveServiceHelper.save(new DynamicObject[]{sampleLib});
    }
}
