package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * The suspension state of an open task; null when there is no such task.
 */
public class GetTaskSuspensionStateCmd implements Command<String> {
    private final Long taskId;

    public GetTaskSuspensionStateCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        return task == null ? null : task.getSuspensionState();
    }
}
