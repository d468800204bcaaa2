package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * A coordinator takes back the reply to a coordinate request on an open task (TaskCoordinateWithdrawCmd).
 */
public class TaskCoordinateWithdrawNewCmd implements Command<String> {
    private final Long taskId;
    private final Long currentUserId;

    public TaskCoordinateWithdrawNewCmd(Long taskId, Long currentUserId) {
        this.taskId = taskId;
        this.currentUserId = currentUserId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        return new TaskCoordinateWithdrawCmd(taskId, currentUserId).execute(commandContext);
    }
}
