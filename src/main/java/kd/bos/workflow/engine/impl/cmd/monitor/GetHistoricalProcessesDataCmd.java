/*
 * Fetches one page of historic process instances for an entity. The constructor stores the paging
 * window, the filter SQL with its bound parameters, the sort clause and the audit-flow flag, and
 * execute hands them to the historic process instance manager in one call.
 * GetHistoricalProcessesDataCountCmd takes the same filter arguments to give the total for paging.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 历史流程：分页查询实体的历史流程实例。
 */
public class GetHistoricalProcessesDataCmd implements Command<DynamicObjectCollection>, Serializable {
    private static final long serialVersionUID = 1L;

    private int start;
    private int limit;
    private String entityNumber;
    private String filterSql;
    private List<Object> params;
    private String orderBy;
    private boolean isAuditFlow;

    public GetHistoricalProcessesDataCmd(int start, int limit, String entityNumber, String filterSql,
        List<Object> params, String orderBy, boolean isAuditFlow) {
        this.start = start;
        this.limit = limit;
        this.entityNumber = entityNumber;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
        this.isAuditFlow = isAuditFlow;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // The leading null argument is passed as is, and the stored values follow in the manager's
        // parameter order, with start and limit after the entity number.
        return commandContext.getHistoricProcessInstanceEntityManager().getHiProinstances(null, entityNumber, start,
            limit, filterSql, params, orderBy, isAuditFlow);
    }
}
