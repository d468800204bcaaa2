/*
 * Engine exception for condition-parsing failures, tagged with its own type and solution text;
 * needsRetry always returns false.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 条件解析异常
 */
public class WFConditionParseException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFConditionParseException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_CONDITIONPARSE;
        this.solution = Solution.CONDITION_PARSE.getDesc();
    }

    @Override
    public boolean needsRetry() {
        return false;
    }
}
