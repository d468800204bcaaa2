/*
 * Classifies a task id by where it is found: the open-task table first, then the historic table.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.util.TaskHandleState;

/**
 * Whether a task is still open (UNHANDLED), done (HANDLED) or unknown (NOTEXIST).
 */
public class IsTaskHandledCmd implements Command<TaskHandleState> {
    private final String taskId;

    public IsTaskHandledCmd(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public TaskHandleState execute(CommandContext commandContext) {
        // The id arrives as a string. A non-numeric or null value makes Long.valueOf throw
        // NumberFormatException before any lookup.
        Long id = Long.valueOf(taskId);
        // Checked first so that a task still open reads as UNHANDLED whether or not a historic
        // record exists for it.
        if (commandContext.getTaskEntityManager().findById(id) != null) {
            return TaskHandleState.UNHANDLED;
        }
        HistoricTaskInstanceEntity hiTask = commandContext.getHistoricTaskInstanceEntityManager().findById(id);
        return hiTask == null ? TaskHandleState.NOTEXIST : TaskHandleState.HANDLED;
    }
}
