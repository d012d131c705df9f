/*
 * Test helper: seeds records in the stand-in store and runs a plug-in through the stand-in runner,
 * as the platform does.
 */
package kd.fi.qitc.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class TestRecords {

    /** A record of the entity with the key-value pairs, not saved; rows of an entry are such records. */
    public static DynamicObject record(String entityName, Object... keyValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        return record;
    }

    public static DynamicObject saved(String entityName, Object... keyValues) {
        DynamicObject record = record(entityName, keyValues);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    /** The record as the store holds it now. */
    public static DynamicObject stored(DynamicObject record) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), record.getEntityName());
    }

    public static DynamicObject[] find(String entityName, String property, Object value) {
        return BusinessDataServiceHelper.load(entityName, "*", new QFilter[]{new QFilter(property, "=", value)});
    }

    public static OperateOption option(Object... nameValues) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < nameValues.length; i += 2) {
            option.setVariableValue((String) nameValues[i], String.valueOf(nameValues[i + 1]));
        }
        return option;
    }

    public static OperationResult run(AbstractOperationServicePlugIn plugIn, String operationKey, OperateOption option,
                                      DynamicObject... dataEntities) {
        return OperationServiceHelper.executeOperate(plugIn, operationKey, dataEntities, option);
    }

    /** The operation's messages, one line each. */
    public static String messages(OperationResult result) {
        StringBuilder messages = new StringBuilder();
        for (ValidationErrorInfo errorInfo : result.getAllErrorInfo()) {
            messages.append(errorInfo.getMessage()).append('\n');
        }
        return messages.toString();
    }
}
