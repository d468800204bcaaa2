/*
 * Finds the historic tasks whose parent task is the given one and collects their ids. It hands
 * that id list to GetParticipantInfoByTaskIdsCmd on the same command context and returns the
 * participant records from it.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;

/**
 * All participants of the tasks made under a parent task (sign and coordinate tasks).
 */
public class GetHiParticipantByParentTaskIdCmd implements Command<List<HistoricIdentityLinkEntity>> {
    private final Long parentTaskId;

    public GetHiParticipantByParentTaskIdCmd(Long parentTaskId) {
        this.parentTaskId = parentTaskId;
    }

    @Override
    public List<HistoricIdentityLinkEntity> execute(CommandContext commandContext) {
        List<HistoricTaskInstanceEntity> children = commandContext.getHistoricTaskInstanceEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("parenttaskid", "=", parentTaskId)});
        List<Long> ids = new ArrayList<>();
        for (HistoricTaskInstanceEntity child : children) {
            ids.add(child.getId());
        }
        // The ids go in the order the historic task manager returned the child tasks, and an empty
        // list is passed on as is when the parent has none.
        return new GetParticipantInfoByTaskIdsCmd(ids).execute(commandContext);
    }
}
