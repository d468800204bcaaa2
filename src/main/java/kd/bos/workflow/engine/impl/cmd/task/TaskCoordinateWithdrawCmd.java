package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Takes back all coordinate requests the current (or given) user made on a task.
 */
public class TaskCoordinateWithdrawCmd implements Command<String> {
    private final Long taskId;
    private Long currentUserId;

    public TaskCoordinateWithdrawCmd(Long taskId) {
        this.taskId = taskId;
    }

    public TaskCoordinateWithdrawCmd(Long taskId, Long currentUserId) {
        this.taskId = taskId;
        this.currentUserId = currentUserId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        return new TaskCoordinateRequestWithdrawCmd(taskId, null, currentUserId).execute(commandContext);
    }
}
