/*
 * Returns the audit point instances stored for one task by handing the task id straight to the
 * command context's audit point instance entity manager; the command adds no filtering, ordering
 * or null handling of its own.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;

/**
 * The audit point results recorded for a task.
 */
public class GetAuditPointInstancesByTaskIdCmd implements Command<List<AuditPointInstanceEntity>> {
    private final Long taskId;

    public GetAuditPointInstancesByTaskIdCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<AuditPointInstanceEntity> execute(CommandContext commandContext) {
        return commandContext.getAuditPointInstanceEntityManager().findAuditPointInstancesByTaskId(taskId);
    }
}
