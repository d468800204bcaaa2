/*
 * Fetches one page of to-handle tasks for monitoring. It passes the stored paging window, the
 * filter SQL with its parameters, the sort clause and the audit-flow flag to the task manager's
 * getToHandleTasks. GetTaskMonitoringDataCountCmd counts over the same filter values.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 任务监控：分页查询待办任务。
 */
public class GetTaskMonitoringDataCmd implements Command<DynamicObjectCollection>, Serializable {
    private static final long serialVersionUID = 1L;

    private int start;
    private int limit;
    private String filterSql;
    /**
     * Bound values for the placeholders in filterSql, in order. The constructor stores the
     * caller's list reference rather than a copy.
     */
    private List<Object> params;
    private String orderBy;
    private boolean isAuditFlow;

    public GetTaskMonitoringDataCmd(int start, int limit, String filterSql, List<Object> params, String orderBy,
        boolean isAuditFlow) {
        this.start = start;
        this.limit = limit;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
        this.isAuditFlow = isAuditFlow;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        return commandContext.getTaskEntityManager().getToHandleTasks(start, limit, filterSql, params, orderBy,
            isAuditFlow);
    }
}
