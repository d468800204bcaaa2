/*
 * Routes an older-style withdraw request to one of three withdraw executors and runs it in the
 * caller's command context, the executor being chosen by which constructor filled the fields. The
 * business-key form unsubmits a bill; the other two forms withdraw a historic task or, failing
 * that, an execution, passing the user id, which stays null with the two-argument constructor.
 */
package kd.bos.workflow.engine.impl.cmd.task.upgrade;

import java.util.HashMap;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.UnsubmitBillDealProcessCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.WfWithdrawExecutionCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.WfWithdrawTaskCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The withdraw entry of the earlier interface: a handled task (when its id is given), else the
 * process of an execution, else a bill's process by business key; each is done by the withdraw
 * executors.
 */
public class UpgradeWithdrawTaskCmd implements Command<Void> {
    private Long executionId;
    private Long hiTaskId;
    private Long userId;
    private String businessKey;
    private String entityNumber;

    public UpgradeWithdrawTaskCmd(Long executionId, Long hiTaskId) {
        this.executionId = executionId;
        this.hiTaskId = hiTaskId;
    }

    public UpgradeWithdrawTaskCmd(Long executionId, Long hiTaskId, Long userId) {
        this(executionId, hiTaskId);
        this.userId = userId;
    }

    public UpgradeWithdrawTaskCmd(String businessKey, String entityNumber) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The business key is checked first, so the bill route wins whenever it was set; the map
        // carries only the entity number, under the key entityNumber.
        if (businessKey != null) {
            HashMap<String, Object> param = new HashMap<>(2);
            param.put("entityNumber", entityNumber);
            return new UnsubmitBillDealProcessCmd(businessKey, param).execute(commandContext);
        }
        if (WfUtils.isNotEmpty(hiTaskId)) {
            return new WfWithdrawTaskCmd(hiTaskId, userId).execute(commandContext);
        }
        // Reached only when hiTaskId does not pass WfUtils.isNotEmpty, so executionId is the only
        // id used here.
        return new WfWithdrawExecutionCmd(executionId, userId).execute(commandContext);
    }
}
