/*
 * Forwards paging, user, filter SQL, parameters, show type and ordering to the historic task
 * manager's handled-task query for the API, and returns its collection as is.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * One page of the tasks a user has handled, for the API, with the caller's SQL filter and show
 * type.
 */
public class GetHistoryTasksForApiCmd implements Command<DynamicObjectCollection> {
    private final int start;
    private final int limit;
    private final String uid;
    private final String filterSql;
    private final String showType;
    private final List<Object> params;
    private final String orderBy;

    public GetHistoryTasksForApiCmd(int start, int limit, String uid, String filterSql, String showType,
            List<Object> params, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.uid = uid;
        this.filterSql = filterSql;
        this.showType = showType;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // The two null arguments after uid are fixed here, so callers of this command cannot set
        // them. start, limit, filterSql and params all pass through unchecked.
        return commandContext.getHistoricTaskInstanceEntityManager().getHandledTasksByAssigneeidForApi(uid, null, null,
                start, limit, filterSql, showType, params, orderBy);
    }
}
