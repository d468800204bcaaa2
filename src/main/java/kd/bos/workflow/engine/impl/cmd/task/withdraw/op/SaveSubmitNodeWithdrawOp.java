/*
 * Takes a running process back to its submit node while keeping the process instance. The
 * inherited reversal first gathers the current tasks and removes their to-dos. The deleteCurrent
 * listeners then see the user records and task ids, after which the tasks, their comments, child
 * executions and user records are deleted. Finally the instance is pointed at the recorded submit
 * node and reactivated before recoverHistory is dispatched.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.op;

import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * Withdraws a process nobody has approved yet while keeping the instance (strong control): the
 * current tasks, their to-dos and user records are removed and the process is parked at the node
 * it was submitted from, so a new submit goes on from there.
 */
public class SaveSubmitNodeWithdrawOp extends AbstractReveserWithdrawOp {
    private final Long procInstId;
    private final List<HiUserActInstEntity> userActInsts;

    public SaveSubmitNodeWithdrawOp(Long procInstId, List<HiUserActInstEntity> userActInsts,
            WithdrawContext withdrawContext) {
        this.procInstId = procInstId;
        this.userActInsts = userActInsts;
        this.withdrawContext = withdrawContext;
    }

    @Override
    public WithdrawResult withdraw(CommandContext commandContext) {
        // The instance may be absent; the reversal then returns early, taskIds stays empty and no
        // task is deleted.
        ExecutionEntity procInstance = commandContext.getExecutionEntityManager().findById(procInstId);
        withdrawContext.setProcInst(procInstance);
        withdrawContext.setWithdrawType("saveSubmitNode");
        reverseExecuteMessageAndListeners(commandContext, userActInsts, procInstance);
        // Dispatched before any deletion, so its listeners can still find the tasks listed in
        // taskIds.
        withdrawContext.getDispatcher().dispatch("deleteCurrent", withdrawContext, userActInsts, taskIds);

        TaskHelper taskHelper = commandContext.getTaskHelper();
        for (Long taskId : taskIds) {
            taskHelper.deleteTask(taskId, "task withdraw", true);
            commandContext.getCommentEntityManager().deleteCommentsByTaskId(taskId);
        }
        String submitNodeId = null;
        if (userActInsts != null) {
            for (HiUserActInstEntity userInst : userActInsts) {
                // The first non-null last user node wins: for records whose values are null and
                // then submit1, submitNodeId becomes submit1.
                if (submitNodeId == null) {
                    submitNodeId = userInst.getLastUserNodeActId();
                }
                Long exeId = userInst.getCurrentExecutionId();
                // The process instance's own execution is kept, and an execution that is already
                // gone is skipped.
                if (WfUtils.isNotEmpty(exeId) && !exeId.equals(procInstId)
                        && commandContext.getExecutionEntityManager().findById(exeId) != null) {
                    commandContext.getExecutionEntityManager().delete(exeId);
                }
                commandContext.getHiUserActInstEntityManager().delete(userInst.getId());
            }
        }
        if (procInstance != null && WfUtils.isNotEmpty(submitNodeId)) {
            procInstance.setActivityId(submitNodeId);
            procInstance.setActive(true);
            commandContext.getExecutionEntityManager().update(procInstance);
        }
        // With no submit node found, this appends the text null and the result carries a null
        // message.
        withdrawContext.getOperationLog().append(String.valueOf(submitNodeId));
        withdrawContext.getDispatcher().dispatch("recoverHistory", withdrawContext);
        return new WithdrawResult(true, submitNodeId);
    }
}
