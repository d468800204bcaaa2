/*
 * Returns the historic identity links of one task straight from the historic identity link entity
 * manager's lookup by task id. It adds no filtering, ordering or conversion of its own.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;

/**
 * All participants a task ever had, handled or not.
 */
public class GetHiParticipantByTaskIdCmd implements Command<List<HistoricIdentityLinkEntity>> {
    private final Long taskId;

    public GetHiParticipantByTaskIdCmd(Long taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<HistoricIdentityLinkEntity> execute(CommandContext commandContext) {
        return commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskId(taskId);
    }
}
