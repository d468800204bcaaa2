/*
 * Returns one page of in-transit tasks for work transfer. It passes the paging window, the filter
 * SQL with its parameters and the sort clause to the task manager's getTaskInTransitsListData.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 工作移交：在途任务（分页）。
 */
public class GetTaskInTransitsListDataCmd implements Command<DynamicObjectCollection>, Serializable {
    private static final long serialVersionUID = 1L;

    private int start;
    private int limit;
    private String filterSql;
    private List<Object> params;
    private String orderBy;

    public GetTaskInTransitsListDataCmd(int start, int limit, String filterSql, List<Object> params, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // Unlike the monitoring query, no audit-flow flag is passed. The count command takes the
        // same filter SQL and parameters.
        return commandContext.getTaskEntityManager().getTaskInTransitsListData(start, limit, filterSql, params,
            orderBy);
    }
}
