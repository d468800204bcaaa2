package kd.bos.workflow.engine.impl.cmd.task.withdraw;

/**
 * The outcome of one withdraw step: whether it succeeded and what it said.
 */
public class WithdrawResult {
    private boolean success = true;
    private String message;

    public WithdrawResult() {
    }

    public WithdrawResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
