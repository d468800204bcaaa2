/*
 * Forwards the folder, the paging window, the SQL filter with its parameters and the sort clause
 * to the task manager's open-task folder query. The rows it returns are passed back unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * One page of the open tasks a user's custom folder holds.
 */
public class GetTaskCenterCustomDataCmd implements Command<DynamicObjectCollection> {
    /**
     * Passed through unchecked; the task manager applies the paging.
     */
    private final int start;
    private final int limit;
    private final long folderId;
    private final String uid;
    private final String filterSql;
    private final List<Object> params;
    private final String orderBy;

    public GetTaskCenterCustomDataCmd(int start, int limit, long folderId, String uid, String filterSql,
            List<Object> params, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.folderId = folderId;
        this.uid = uid;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // The manager takes the folder id before start and limit, an order that differs from this
        // constructor's.
        return commandContext.getTaskEntityManager().getToHandleTaskByFolderId(folderId, start, limit, filterSql, params,
                orderBy);
    }
}
