/*
 * Looks up one historic task, either by task id or by node key within a process instance,
 * depending on which constructor was used.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.history.HistoricTaskInstance;

/**
 * Loads a historic task by its id, or the historic task of a node in a process instance.
 */
public class GetHistoricTaskCmd implements Command<HistoricTaskInstance> {
    private Long taskId;
    private Long processInstanceId;
    private String taskDefinitionKey;

    public GetHistoricTaskCmd(Long taskId) {
        this.taskId = taskId;
    }

    public GetHistoricTaskCmd(Long processInstanceId, String taskDefinitionKey) {
        this.processInstanceId = processInstanceId;
        this.taskDefinitionKey = taskDefinitionKey;
    }

    @Override
    public HistoricTaskInstance execute(CommandContext commandContext) {
        // A non-null node key takes the node lookup. A null key falls through, and since the
        // two-argument constructor leaves taskId null, the result is then null.
        if (taskDefinitionKey != null) {
            return commandContext.getHistoricTaskInstanceEntityManager().findHistoricTaskByTaskDefKey(taskDefinitionKey,
                    processInstanceId);
        }
        // Without a task id this returns null without calling the manager.
        return taskId == null ? null : commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
    }
}
