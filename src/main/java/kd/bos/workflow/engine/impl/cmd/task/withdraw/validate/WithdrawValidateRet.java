/*
 * Carries the pass or fail of one withdraw check together with its error text, set at construction
 * and changeable later through the setters, for the caller to read after validate returns.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.validate;

/**
 * The answer of a withdraw check: whether it passed, and why not.
 */
public class WithdrawValidateRet {
    private boolean success;
    private String errorInfo;

    public WithdrawValidateRet(boolean success, String errorInfo) {
        this.success = success;
        this.errorInfo = errorInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
