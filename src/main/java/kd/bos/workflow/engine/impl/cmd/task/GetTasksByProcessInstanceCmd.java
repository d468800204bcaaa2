/*
 * Returns the task manager's open tasks for the given process instance id without changing them.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * The open tasks of a process instance.
 */
public class GetTasksByProcessInstanceCmd implements Command<List<TaskEntity>> {
    private final Long processInstanceId;

    public GetTasksByProcessInstanceCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public List<TaskEntity> execute(CommandContext commandContext) {
        // The lookup is entirely the manager's; nothing is filtered here.
        return commandContext.getTaskEntityManager().findTasksByProcessInstanceId(processInstanceId);
    }
}
