package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Takes back all coordinate requests a user made on an open task; the task must still be open.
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
        if (commandContext.getTaskEntityManager().findById(taskId) == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        return new TaskCoordinateRequestWithdrawCmd(taskId, null, currentUserId).execute(commandContext);
    }
}
