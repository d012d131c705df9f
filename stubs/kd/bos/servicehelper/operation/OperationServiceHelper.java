/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: the runner that plays the
 * platform's part in an operation. The real platform finds the plug-in in form metadata; here it
 * is an argument. The order: the option and the result go to the plug-in; onPreparePropertys;
 * onAddValidators; each validator is configured and validates all entities, and an entity with a
 * message is left out, its messages going into the result; nothing left, or a cancel before the
 * transaction, ends the run unsuccessful; then beginOperationTransaction, the platform's own save
 * for the operation key "save", and afterExecuteOperationTransaction.
 */
package kd.bos.servicehelper.operation;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationServiceHelper {

    public static OperationResult executeOperate(AbstractOperationServicePlugIn plugIn, String operationKey,
                                                 DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        plugIn.setOption(option);
        plugIn.setOperationResult(result);
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validatorArgs);

        ExtendedDataEntity[] extendedEntities = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extendedEntities[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        Set<Integer> refused = new HashSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setDataEntities(extendedEntities);
            validator.initializeConfiguration();
            validator.validate();
            for (ValidationErrorInfo errorInfo : validator.getValidateResult()) {
                result.addErrorInfo(errorInfo);
                refused.add(errorInfo.getDataEntityIndex());
            }
        }
        DynamicObject[] passed = IntStream.range(0, dataEntities.length).filter(i -> !refused.contains(i))
                .mapToObj(i -> dataEntities[i]).toArray(DynamicObject[]::new);
        if (passed.length == 0) {
            return result;
        }

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(passed);
        plugIn.beforeExecuteOperationTransaction(beforeArgs);
        if (beforeArgs.isCancel()) {
            return result;
        }
        result.setSuccess(true);
        plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(passed));
        if ("save".equals(operationKey)) {
            SaveServiceHelper.save(passed);
        }
        plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(passed));
        return result;
    }
}
