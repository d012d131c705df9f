/*
 * Sampling of one quality scheme (bfqc_qualityscheme). The scheme's task bill names the bill it
 * binds (bindbill.number); ceil(count x samplingratio / 100) of that bill's records are drawn at
 * random. The drawn records go into one new sample library, and each gets a quality task waiting
 * for allocation: named from the task bill's subject rows, with the field-mapping rows copying the
 * bill's values onto the task.
 */
package kd.fi.qitc.business.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.common.enums.QualityTaskStatusEnum;

/**
 * @description: 质检方案抽检
 */
public class QualityScheme {

    private final DynamicObject scheme;

    public QualityScheme(DynamicObject scheme) {
        this.scheme = scheme;
    }

    /** The number of tasks generated; 0 when none is drawn, and then nothing is written. */
    public int doSampling() {
        DynamicObject taskBill = BusinessDataServiceHelper.loadSingle(scheme.getLong("taskbill.id"), "bfqc_taskbill");
        String billNumber = taskBill.getString("bindbill.number");
        List<DynamicObject> bills = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(billNumber, "*", new QFilter[0])));
        BigDecimal ratio = new BigDecimal(scheme.getString("samplingratio"));
        int drawCount = Math.min(bills.size(), ratio.multiply(BigDecimal.valueOf(bills.size()))
                .divide(BigDecimal.valueOf(100), 0, RoundingMode.CEILING).intValue());
        if (drawCount <= 0) {
            return 0;
        }
        Collections.shuffle(bills);

        // 样本库
        DynamicObject sampleLib = BusinessDataServiceHelper.newDynamicObject(SampleLibUtil.SAMPLE_LIB);
        sampleLib.set("validtotalnum", (long) drawCount);
        sampleLib.set("inspectednum", 0L);
        sampleLib.set("qualifiednum", 0L);
        sampleLib.set("status", SampleLibUtil.STATUS_TO_BE_ASSIGNED);
        SaveServiceHelper.save(new DynamicObject[]{sampleLib});

        // 质检任务
        DynamicObject[] tasks = new DynamicObject[drawCount];
        for (int i = 0; i < drawCount; i++) {
            DynamicObject bill = bills.get(i);
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bfqc_qualitytask");
            StringJoiner name = new StringJoiner("-");
            for (DynamicObject subject : taskBill.getDynamicObjectCollection("entryentitysubject")) {
                name.add(bill.getString(subject.getString("billfield")));
            }
            task.set("name", name.toString());
            for (DynamicObject mapping : taskBill.getDynamicObjectCollection("entryentityfield")) {
                task.set(mapping.getString("fieldconfiguration"), bill.get(mapping.getString("sourcefieldnumber")));
            }
            task.set("billid", bill.getPkValue());
            task.set("samplelib", sampleLib);
            task.set("inspectiongroup", scheme.getDynamicObject("inspectiongroup"));
            task.set("taskstate", QualityTaskStatusEnum.TO_BE_DIS.getValue());
            task.set("processstep", QualityTaskStatusEnum.TO_BE_ALLOCATED.getValue());
            tasks[i] = task;
        }
        SaveServiceHelper.save(tasks);
        return drawCount;
    }
}
