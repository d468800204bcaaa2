/*
 * Engine exception for workflow configuration errors, tagged with its own type and solution text;
 * needsRetry always returns false.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 配置异常
 */
public class WFConfigurationException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFConfigurationException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
        this.type = EXCEPTION_TYPE_CONFIGURATION;
        this.solution = Solution.CONFIGURATION.getDesc();
    }

    @Override
    public boolean needsRetry() {
        return false;
    }
}
