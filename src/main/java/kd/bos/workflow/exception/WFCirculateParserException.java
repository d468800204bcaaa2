/*
 * Engine exception for failures parsing automatic circulation, tagged with its own type and
 * solution text; needsRetry always returns false.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 自动传阅解析异常
 */
public class WFCirculateParserException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFCirculateParserException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_CIRCULATEPARSER;
        this.solution = Solution.CIRCULATE_PARSER.getDesc();
    }

    @Override
    public boolean needsRetry() {
        return false;
    }
}
