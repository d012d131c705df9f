/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: one message of an operation,
 * tied to the data entity at its index.
 */
package kd.bos.entity.validate;

public class ValidationErrorInfo {

    private final int dataEntityIndex;
    private final String message;

    public ValidationErrorInfo(String errorKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
                               String title, String message, ErrorLevel level) {
        this.dataEntityIndex = dataEntityIndex;
        this.message = message;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getMessage() {
        return message;
    }
}
