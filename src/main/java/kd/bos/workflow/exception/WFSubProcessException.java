/*
 * Engine exception for sub-process failures; it keeps the cause and sets the sub-process type and
 * solution text.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 子流程异常（挂起父流程）
 */
public class WFSubProcessException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFSubProcessException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_SUBPROCESS;
        this.solution = Solution.SUB_PROCESS.getDesc();
    }
}
