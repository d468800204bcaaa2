/*
 * Engine exception for a process instance in the wrong state; it takes no cause, sets no type or
 * solution, and needsRetry returns false.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 流程实例状态异常
 */
public class WFProInstanceException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFProInstanceException(ErrorCode errorCode, Object... args) {
        super(null, errorCode, args);
    }

    @Override
    public boolean needsRetry() {
        return false;
    }
}
