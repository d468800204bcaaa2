/*
 * Scans the child executions of a process instance for the one sitting on the given node with a
 * current activity instance. The task helper then decides, from that activity instance, whether
 * the node was entered by a reject.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * Whether the process reached a node (by its open execution there) through a reject.
 */
public class JudgeForkTaskCanRejectCmd implements Command<Boolean> {
    private final Long processInstanceId;
    private final String taskDefinitionKey;

    public JudgeForkTaskCanRejectCmd(Long processInstanceId, String taskDefinitionKey) {
        this.processInstanceId = processInstanceId;
        this.taskDefinitionKey = taskDefinitionKey;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        for (ExecutionEntity exe : commandContext.getExecutionEntityManager()
                .findChildExecutionsByProcessInstanceId(processInstanceId)) {
            // The first matching execution decides. Executions on the node without a current
            // activity instance are skipped. taskDefinitionKey must not be null.
            if (taskDefinitionKey.equals(exe.getActivityId()) && exe.getCurrentActInstId() != null) {
                return commandContext.getTaskHelper().isRejectTask(processInstanceId, exe.getCurrentActInstId(),
                        taskDefinitionKey);
            }
        }
        // When no child execution is on the node, the result is false, not an error.
        return Boolean.FALSE;
    }
}
