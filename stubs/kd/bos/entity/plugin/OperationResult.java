/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: what an operation gives back,
 * its success, message and the messages that left data entities out.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {

    private boolean success;
    private String message;
    private final List<ValidationErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addErrorInfo(ValidationErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
