/*
 * Counts in-transit tasks under a filter SQL and its parameters through the task manager. This
 * gives the total that GetTaskInTransitsListDataCmd pages over, returned as an Integer rather than
 * the Long of the monitoring counts.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 工作移交：在途任务数。
 */
public class GetTaskInTransitsListDataCountCmd implements Command<Integer>, Serializable {
    private static final long serialVersionUID = 1L;

    private String filterSql;
    private List<Object> params;

    public GetTaskInTransitsListDataCountCmd(String filterSql, List<Object> params) {
        this.filterSql = filterSql;
        this.params = params;
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        return commandContext.getTaskEntityManager().getTaskInTransitsListDataCount(filterSql, params);
    }
}
