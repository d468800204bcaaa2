/*
 * Marks a workflow engine exception as a business failure by setting its type and the BIZ solution
 * text after the parent constructor runs.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 业务异常（业务插件、业务操作抛出）
 */
public class WFBizException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_BUSINESS;
        this.solution = Solution.BIZ.getDesc();
    }
}
