/*
 * Root workflow exception over KDException that also keeps the ErrorCode in a protected field for
 * subclasses. The two message-only constructors pass the text as the single format argument of an
 * empty error code.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 工作流异常基类
 */
public class WFException extends KDException {

    private static final long serialVersionUID = 1L;

    protected ErrorCode errorCode;

    public WFException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.errorCode = errorCode;
    }

    public WFException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public WFException(String message) {
        this((Throwable) null, WFErrorCode.emptyErrorCode(), message);
    }

    public WFException(String message, Throwable cause) {
        this(cause, WFErrorCode.emptyErrorCode(), message);
    }
}
