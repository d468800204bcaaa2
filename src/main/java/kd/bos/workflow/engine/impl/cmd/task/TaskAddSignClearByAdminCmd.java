package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * An administrator clears the signers added after a node of a process instance, through the open
 * task of that node. Returns what the clearing returns, or "noresource" when the node has no open
 * task.
 */
public class TaskAddSignClearByAdminCmd implements Command<String> {
    private final Long procInstId;
    private final String activityId;

    public TaskAddSignClearByAdminCmd(Long procInstId, String activityId) {
        this.procInstId = procInstId;
        this.activityId = activityId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        for (TaskEntity task : commandContext.getTaskEntityManager().findTasksByProcessInstanceId(procInstId)) {
            if (activityId.equals(task.getTaskDefinitionKey())) {
                return new TaskAddSignClearCmd(task.getId(), "addsignafter").execute(commandContext);
            }
        }
        return "noresource";
    }
}
