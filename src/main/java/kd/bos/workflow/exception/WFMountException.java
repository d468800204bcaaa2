/*
 * Engine exception for mounting failures; it takes no cause and sets only its type, not a solution
 * text.
 */
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

/**
 * 挂载业务异常
 */
public class WFMountException extends WFEngineException {

    private static final long serialVersionUID = 1L;

    public WFMountException(ErrorCode errorCode, Object[] args) {
        super(null, errorCode, args);
        this.type = EXCEPTION_TYPE_MOUNT;
    }
}
