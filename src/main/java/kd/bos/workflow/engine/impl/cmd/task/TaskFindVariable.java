/*
 * Loads the open task and throws taskNotFound when it is absent. It reads the variable with
 * getVariableLocal and falls back to getVariable on the task's execution.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * The value, as text, of a variable seen from a task (its own first, then its execution's);
 * null when it is not set.
 */
public class TaskFindVariable implements Command<String> {
    private final Long taskId;
    private final String name;

    public TaskFindVariable(Long taskId, String name) {
        this.taskId = taskId;
        this.name = name;
    }

    @Override
    public String execute(CommandContext commandContext) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        if (task == null) {
            throw new KDException(WFErrorCode.taskNotFound());
        }
        // A local variable holding null cannot be told apart from a missing one, so the lookup
        // falls through to the execution.
        Object value = task.getVariableLocal(name);
        if (value == null) {
            ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(task.getExecutionId());
            value = execution == null ? null : execution.getVariable(name);
        }
        // toString is applied to whatever object is stored. For example, a Long 42 comes back as
        // "42".
        return value == null ? null : value.toString();
    }
}
