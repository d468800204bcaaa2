package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * One page of a user's open tasks for the API, with the caller's SQL filter and show type.
 */
public class GetTasksForApiCmd implements Command<DynamicObjectCollection> {
    private final int start;
    private final int limit;
    private final String uid;
    private final String filterSql;
    private final String showType;
    private final List<Object> params;
    private final String orderBy;

    public GetTasksForApiCmd(int start, int limit, String uid, String filterSql, String showType, List<Object> params,
            String orderBy) {
        this.start = start;
        this.limit = limit;
        this.uid = uid;
        this.filterSql = filterSql;
        this.showType = showType;
        this.params = params;
        this.orderBy = orderBy;
    }

    /**
     * The API's to-do list (as GetHistoryTasksForApiCmd reads the handled one): a caller marking the thread with the
     * no-code model type gets the no-code flows' tasks only.
     */
    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        return commandContext.getTaskEntityManager().getToHandleTasksByParticipantId(uid, null, null, start, limit,
                filterSql, showType, params, orderBy);
    }
}
