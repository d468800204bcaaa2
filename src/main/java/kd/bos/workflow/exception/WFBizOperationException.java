/*
 * Business exception that can also carry the OperationResult of the failed operation; the
 * constructor leaves it null until setOperationResult is called.
 */
package kd.bos.workflow.exception;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;

/**
 * 业务操作执行失败异常，带操作结果
 */
public class WFBizOperationException extends WFBizException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is left out of serialization and reads as null after deserialization.
     */
    private transient OperationResult operationResult;

    public WFBizOperationException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }
}
