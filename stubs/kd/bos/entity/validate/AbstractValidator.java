/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: a validator that the runner
 * (OperationServiceHelper) configures, hands the selected data entities and then asks for its
 * messages.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private final List<ValidationErrorInfo> validateResult = new ArrayList<>();
    private String entityKey;

    public void initializeConfiguration() {
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public abstract void validate();

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.add(new ValidationErrorInfo(entityKey, dataEntity.getDataEntity().getPkValue(),
                dataEntity.getDataEntityIndex(), 0, "", "", message, level));
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<ValidationErrorInfo> getValidateResult() {
        return validateResult;
    }
}
