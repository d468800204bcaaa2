/*
 * Immutable pair of an error code and a message, as returned by ExceptionUtil's error-chain
 * lookups.
 */
package kd.bos.workflow.exception;

/**
 * 异常的错误码与错误信息
 */
public class BizErrorInfo {

    private final String errCode;
    private final String errMsg;

    public BizErrorInfo(String errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
