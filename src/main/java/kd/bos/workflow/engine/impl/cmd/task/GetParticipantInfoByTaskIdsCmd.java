/*
 * Fetches historic identity link records whose task id is in the given list, with one query for
 * all tasks.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;

/**
 * All participants of the given tasks.
 */
public class GetParticipantInfoByTaskIdsCmd implements Command<List<HistoricIdentityLinkEntity>> {
    private final List<Long> taskIds;

    public GetParticipantInfoByTaskIdsCmd(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    @Override
    public List<HistoricIdentityLinkEntity> execute(CommandContext commandContext) {
        // A null or empty list returns an empty list at once, so no query with an empty "in" set
        // runs.
        if (taskIds == null || taskIds.isEmpty()) {
            return new ArrayList<>();
        }
        return commandContext.getHistoricIdentityLinkEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("taskid", "in", taskIds)});
    }
}
