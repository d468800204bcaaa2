/*
 * Ends the whole process instance as a withdraw. It records the instance and the type abandon on
 * the shared WithdrawContext, runs AbandonProcessCmd with a localized cause and the reason
 * withdraw, then reports that cause in both the operation log and the result.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Withdraws by ending the whole process instance (when it can no longer be taken back step by
 * step).
 */
public class AbandonWithdrawOp {
    private final ExecutionEntity procInst;
    private final WithdrawContext withdrawContext;

    public AbandonWithdrawOp(ExecutionEntity procInst, WithdrawContext withdrawContext) {
        this.procInst = procInst;
        this.withdrawContext = withdrawContext;
    }

    public WithdrawResult withdraw(CommandContext commandContext) {
        withdrawContext.setProcInst(procInst);
        withdrawContext.setWithdrawType("abandon");
        String cause = ResManager.loadKDString("撤回时终止流程。", "AbandonWithdrawOp_1", "bos-wf-engine");
        // If the abandon command throws, nothing is appended to the log and no result is returned;
        // otherwise the result is always a success.
        new AbandonProcessCmd(procInst.getProcessInstanceId(), new LocaleString(cause), "withdraw").execute(commandContext);
        withdrawContext.getOperationLog().append(cause);
        return new WithdrawResult(true, cause);
    }
}
