/*
 * Counts to-handle tasks through the task manager's getToHandleTasksCount, using the filter SQL,
 * parameters and audit-flow flag that GetTaskMonitoringDataCmd pages over.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 任务监控：待办任务数。
 */
public class GetTaskMonitoringDataCountCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private String filterSql;
    private List<Object> params;
    /**
     * Forwarded unchanged. It has to match the flag given to the data command for the count and
     * the page to describe the same tasks.
     */
    private boolean isAuditFlow;

    public GetTaskMonitoringDataCountCmd(String filterSql, List<Object> params, boolean isAuditFlow) {
        this.filterSql = filterSql;
        this.params = params;
        this.isAuditFlow = isAuditFlow;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        return commandContext.getTaskEntityManager().getToHandleTasksCount(filterSql, params, isAuditFlow);
    }
}
