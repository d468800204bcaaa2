/*
 * Resolves a business key and runs UnsubmitBillDealProcessCmd on it, in the same context, with the
 * abandon withdraw type. The key comes from the historic task when historicTaskId is not empty,
 * and from the execution otherwise. Only one source is consulted: once a task id is given, the
 * execution id is ignored, even when the task lookup finds nothing.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.UnsubmitBillDealProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Withdraws by ending the process of a handled task (or of an execution when no task is given):
 * the bill's process is abandoned.
 */
public class WithdrawTaskCmd implements Command<Void> {
    private final Long historicTaskId;
    private final Long executionId;

    public WithdrawTaskCmd(Long historicTaskId, Long executionId) {
        this.historicTaskId = historicTaskId;
        this.executionId = executionId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        String businessKey = null;
        if (WfUtils.isNotEmpty(historicTaskId)) {
            HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(historicTaskId);
            businessKey = hiTask == null ? null : hiTask.getBusinessKey();
        } else if (WfUtils.isNotEmpty(executionId)) {
            ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
            businessKey = execution == null ? null : execution.getBusinessKey();
        }
        // One error covers no usable id, a failed lookup and a record without a key; it carries
        // historicTaskId even when the execution path failed, so the argument may be "null".
        if (businessKey == null) {
            throw new KDException(WFErrorCode.canNotWithdraw(), String.valueOf(historicTaskId));
        }
        Map<String, Object> param = new HashMap<>(2);
        param.put(UnsubmitBillDealProcessCmd.PARAM_WITHDRAWTYPE, UnsubmitBillDealProcessCmd.WITHDRAWTYPE_ABANDON);
        // The command's result is whatever the unsubmit command returns.
        return new UnsubmitBillDealProcessCmd(businessKey, param).execute(commandContext);
    }
}
