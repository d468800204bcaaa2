package kd.bos.workflow.engine.impl.cmd.task.withdraw;

/**
 * Listens to a step of a withdraw (initData, validate, deleteCurrent, recoverHistory,
 * withdrawOver).
 */
public interface IWithdrawListener {
    void onEvent(WithdrawContext withdrawContext, Object... args);
}
