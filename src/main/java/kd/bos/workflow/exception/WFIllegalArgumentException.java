/*
 * Workflow exception for bad arguments: the message goes with the illegal-argument error code and
 * no cause.
 */
package kd.bos.workflow.exception;

/**
 * 非法参数异常
 */
public class WFIllegalArgumentException extends WFException {

    private static final long serialVersionUID = 1L;

    public WFIllegalArgumentException(String message) {
        super((Throwable) null, WFErrorCode.illegAlargumentException(), message);
    }
}
