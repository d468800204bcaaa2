/*
 * Engine exception for task failures, built from an error code and format arguments with no cause.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 任务异常
 */
public class WFTaskException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFTaskException(ErrorCode errorCode, Object... args) {
        super(null, errorCode, args);
    }
}
