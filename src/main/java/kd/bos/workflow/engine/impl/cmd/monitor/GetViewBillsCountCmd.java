/*
 * Counts the bills linked to one process instance through getViewBillsCount, with the instance
 * key, filter SQL and parameters that GetViewBillsCmd uses, so callers can compute page totals.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 流程实例关联的单据数。
 */
public class GetViewBillsCountCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private String processInstanceId;
    private String filterSql;
    private List<Object> params;

    public GetViewBillsCountCmd(String processInstanceId, String filterSql, List<Object> params) {
        this.processInstanceId = processInstanceId;
        this.filterSql = filterSql;
        this.params = params;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // Unlike the data query, it takes no leading null argument and no paging values.
        return commandContext.getHistoricProcessInstanceEntityManager().getViewBillsCount(processInstanceId, filterSql,
            params);
    }
}
