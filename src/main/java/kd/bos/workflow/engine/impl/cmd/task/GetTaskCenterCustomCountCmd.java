/*
 * Passes the folder id, SQL filter and parameters to the task manager's open-task count for that
 * folder and returns the count it gives.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The number of open tasks a user's custom folder holds.
 */
public class GetTaskCenterCustomCountCmd implements Command<Long> {
    private final long folderId;
    private final String uid;
    private final String filterSql;
    /**
     * Handed over with filterSql unchanged.
     */
    private final List<Object> params;

    public GetTaskCenterCustomCountCmd(long folderId, String uid, String filterSql, List<Object> params) {
        this.folderId = folderId;
        this.uid = uid;
        this.filterSql = filterSql;
        this.params = params;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        return commandContext.getTaskEntityManager().getToHandleTaskCountByFolderId(folderId, filterSql, params);
    }
}
