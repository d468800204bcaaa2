/*
 * Loads historic tasks through the historic task instance entity manager with an "in" filter on
 * id, in whatever order that manager returns them.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;

/**
 * Loads the historic tasks of the given ids.
 */
public class GetHistoricTasksCmd implements Command<List<HistoricTaskInstanceEntity>> {
    private final List<Long> taskIds;

    public GetHistoricTasksCmd(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    @Override
    public List<HistoricTaskInstanceEntity> execute(CommandContext commandContext) {
        // A null or empty id list returns a new empty list without querying, so no "in" filter
        // over an empty list is built.
        if (taskIds == null || taskIds.isEmpty()) {
            return new ArrayList<>();
        }
        return commandContext.getHistoricTaskInstanceEntityManager()
                .findByQueryFilters(new QFilter[] {new QFilter("id", "in", taskIds)});
    }
}
