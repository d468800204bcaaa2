/*
 * Loads the open task by id and returns the execution found by the task's execution id, typed as a
 * VariableScope for reading variables. A missing task throws instead of returning null.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * The execution an open task runs in, to read and compute with its variables.
 */
public class GetTaskExecutionByIdCmd implements Command<VariableScope> {
    private final long taskId;

    public GetTaskExecutionByIdCmd(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public VariableScope execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            // An unknown or already handled task id raises the task-not-found error.
            throw new KDException(WFErrorCode.taskNotFound());
        }
        return commandContext.getExecutionEntityManager().findById(task.getExecutionId());
    }
}
