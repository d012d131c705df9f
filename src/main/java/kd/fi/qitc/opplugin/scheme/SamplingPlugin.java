/*
 * Runs sampling for a single quality scheme. Before the transaction, the operation is cancelled
 * with an error unless exactly one enabled record was passed. Inside the transaction, the scheme
 * is reloaded by its primary key and handed to QualityScheme.doSampling. The returned task count
 * decides the result message, and it also decides whether the record's status is moved to "C" and
 * saved.
 */
package kd.fi.qitc.opplugin.scheme;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.qitc.business.util.QualityScheme;

/**
 * @description 抽检插件
 */
public class SamplingPlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(SamplingPlugin.class);

    /**
     * Asks the framework to load "enable" and "status" with the data entities, because the later
     * steps read "enable" and write "status".
     */
    @Override
    // 预加载操作所需的字段
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("enable");
        fieldKeys.add("status");
    }

    /**
     * Cancels in two cases: one record that is disabled, or any count other than one. An empty
     * selection has length 0, so it falls into the batch branch. Later steps rely on this check to
     * index entities[0].
     */
    @Override
    //  事务之前执行一些校验操作：判断是否单个数据、是否启用
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        // 一次只应该执行一个质检方案
        if (entities.length == 1 && !entities[0].getBoolean("enable")) {
            e.setCancel(true);
            String hint = ResManager.loadKDString("“%1$s”数据为“禁用”状态，不能抽检。", "SamplingPlugin_0", "fi-qitc-opplugin");
            hint = String.format(hint, entities[0].getString("number"));
            ValidationErrorInfo errorInfo = new ValidationErrorInfo("", null, 0, 0, "400", "", hint, ErrorLevel.Error);
            operationResult.addErrorInfo(errorInfo);
        } else if (entities.length != 1) {
            log.warn("一次只能执行一个质检方案，但是传入了{}个！", entities.length);
            e.setCancel(true);
            String hint = ResManager.loadKDString("不支持批量抽检，请选择一行数据。", "SamplingPlugin_1", "fi-qitc-opplugin");
            ValidationErrorInfo errorInfo = new ValidationErrorInfo("", null, 0, 0, "400", "", hint, ErrorLevel.Error);
            operationResult.addErrorInfo(errorInfo);
        }
    }

    @Override
    // 开始执行事务时，对质检方案进行质检操作
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Reads entities[0] without a length check, because a cancelled pre-check stops the
        // operation before this point.
        DynamicObject[] entities = e.getDataEntities();
        Object pkValue = entities[0].getPkValue();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pkValue, "bfqc_qualityscheme");
        String schemeName = scheme.getString("name");
        QualityScheme qualityScheme = new QualityScheme(scheme);
        String message = null;
        try {
            int taskCount = qualityScheme.doSampling();
            // A count of 0 means no task was generated, so status stays unchanged and nothing is
            // saved. Any positive count, e.g. 5, marks the scheme "C" and reports 5 tasks.
            if (taskCount == 0) {
                message = ResManager.loadKDString("未质检到符合要求的任务，请检查抽检参数后重新操作。", "SamplingPlugin_2", "fi-qitc-opplugin");
            } else {
                message = String.format(ResManager.loadKDString("质检方案（%1$s）已经执行结束，共生成%2$s条质检任务。", "SamplingPlugin_4", "fi-qitc-opplugin"), schemeName, taskCount);
                entities[0].set("status", "C");
                SaveServiceHelper.save(new DynamicObject[]{entities[0]});
            }
        } finally {
            // A message is set only if doSampling returned. If it threw, message is still null, so
            // the result is left untouched and the exception propagates.
            if (message != null) {
                operationResult.setMessage(message);
                operationResult.setSuccess(true);
            }
        }

    }
}
