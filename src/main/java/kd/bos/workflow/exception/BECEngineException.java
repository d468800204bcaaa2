/*
 * Workflow engine exception for the business event center. It is built only from a message and a
 * cause.
 */
package kd.bos.workflow.exception;

/**
 * 业务事件中心引擎异常
 */
public class BECEngineException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public BECEngineException(String message, Throwable cause) {
        super(message, cause);
    }
}
