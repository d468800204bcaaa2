/*
 * Passes the task id and the log type to the handle-log manager and returns its list unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * The handle logs (transfers, delegations, ...) of a task of one type.
 */
public class GetTaskHandleLogEntitiesByTaskIdAndTypeCmd implements Command<List<TaskHandleLogEntity>> {
    private final Long taskId;
    private final String type;

    public GetTaskHandleLogEntitiesByTaskIdAndTypeCmd(Long taskId, String type) {
        this.taskId = taskId;
        this.type = type;
    }

    @Override
    public List<TaskHandleLogEntity> execute(CommandContext commandContext) {
        // No filtering or sorting is added here.
        return commandContext.getTaskHandleLogEntityManager().findEntitiesByTaskIdAndType(taskId, type);
    }
}
