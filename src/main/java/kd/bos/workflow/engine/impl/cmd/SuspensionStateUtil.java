/*
 * Holds one helper shared by the suspend commands. It loads all executions and all tasks of a
 * process instance with a single processinstanceid filter and writes the target state to each.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Sets the suspension state of every execution and task of a process instance.
 */
final class SuspensionStateUtil {

    private SuspensionStateUtil() {
    }

    /**
     * state must be non-null because it is the receiver of equals; the returned list holds every
     * execution found, whether changed or not.
     */
    static List<ExecutionEntity> setState(CommandContext commandContext, Long processInstanceId, String state) {
        QFilter[] filters = { new QFilter("processinstanceid", "=", processInstanceId) };
        List<ExecutionEntity> executions = commandContext.getExecutionEntityManager().findByQueryFilters(filters);
        for (ExecutionEntity execution : executions) {
            // Only entities whose state differs are updated, so a second call with the same state
            // writes nothing.
            if (!state.equals(execution.getSuspensionState())) {
                execution.setSuspensionState(state);
                commandContext.getExecutionEntityManager().update(execution);
            }
        }
        // The same filter array serves the task query, relying on tasks also having a
        // processinstanceid field.
        List<TaskEntity> tasks = commandContext.getTaskEntityManager().findByQueryFilters(filters);
        for (TaskEntity task : tasks) {
            if (!state.equals(task.getSuspensionState())) {
                task.setSuspensionState(state);
                commandContext.getTaskEntityManager().update(task);
            }
        }
        return executions;
    }
}
