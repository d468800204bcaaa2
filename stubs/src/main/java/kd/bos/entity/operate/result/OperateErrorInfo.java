/* Stand-in for the host platform's error or warning of an operation on one bill. */
package kd.bos.entity.operate.result;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo, Serializable {
    private static final long serialVersionUID = 1L;
    private final String errorCode;
    private final ErrorLevel level;
    private final Object pkValue;
    private final String title;
    private final String message;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue, String title, String message) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
