/*
 * Workflow exception for a conditional SQL save that failed, carrying the message under the
 * conditional-save error code.
 */
package kd.bos.workflow.exception;

/**
 * 带校验条件的SQL保存失败（数据已被并发修改或删除）
 */
public class WFVerifySqlSaveException extends WFException {

    private static final long serialVersionUID = 1L;

    public WFVerifySqlSaveException(String message) {
        super((Throwable) null, WFErrorCode.conditonSaveError(), message);
    }
}
