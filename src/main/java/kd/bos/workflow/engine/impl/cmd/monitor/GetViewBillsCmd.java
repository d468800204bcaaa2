/*
 * Returns one page of the bills linked to a process instance. The instance key is kept as a string
 * and passed, with the paging window, filter SQL, parameters and sort clause, to the historic
 * process instance manager's getViewBillsData.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 流程实例关联的单据：分页查询。
 */
public class GetViewBillsCmd implements Command<DynamicObjectCollection>, Serializable {
    private static final long serialVersionUID = 1L;

    private int start;
    private int limit;
    private String processInstanceId;
    private String filterSql;
    private List<Object> params;
    private String orderBy;

    public GetViewBillsCmd(int start, int limit, String processInstanceId, String filterSql, List<Object> params,
        String orderBy) {
        this.start = start;
        this.limit = limit;
        this.processInstanceId = processInstanceId;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // The first argument is null. Unlike the historic-process query, no audit-flow flag is
        // sent.
        return commandContext.getHistoricProcessInstanceEntityManager().getViewBillsData(null, processInstanceId,
            start, limit, filterSql, params, orderBy);
    }
}
