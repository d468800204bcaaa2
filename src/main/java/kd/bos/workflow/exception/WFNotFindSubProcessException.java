/*
 * Engine exception for a sub-process that cannot be found; it takes no cause, sets its own type
 * and solution, and needsRetry always returns false.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 找不到子流程异常
 */
public class WFNotFindSubProcessException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFNotFindSubProcessException(ErrorCode errorCode, Object... args) {
        super(null, errorCode, args);
        this.type = EXCEPTION_TYPE_NOTFINDSUBPROCESS;
        this.solution = Solution.NOT_FIND_SUB_PROCESS.getDesc();
    }

    @Override
    public boolean needsRetry() {
        return false;
    }
}
