package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.Task;

/**
 * Loads an open task by its id; null when it is handled or gone.
 */
public class GetTaskCmd implements Command<Task> {
    private final Long taskId;

    public GetTaskCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public Task execute(CommandContext commandContext) {
        return taskId == null ? null : commandContext.getTaskEntityManager().findById(taskId);
    }
}
