/*
 * Counts historic process instances for one entity using the filter SQL, parameters and audit-flow
 * flag that GetHistoricalProcessesDataCmd uses, so a caller can size the pages that command
 * returns. It runs no paging and no ordering.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 历史流程：实体的历史流程实例数。
 */
public class GetHistoricalProcessesDataCountCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String filterSql;
    private List<Object> params;
    private boolean isAuditFlow;

    public GetHistoricalProcessesDataCountCmd(String entityNumber, String filterSql, List<Object> params,
        boolean isAuditFlow) {
        this.entityNumber = entityNumber;
        this.filterSql = filterSql;
        this.params = params;
        this.isAuditFlow = isAuditFlow;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // Passes null first, as the paging query does, so both calls send the manager the same
        // leading arguments.
        return commandContext.getHistoricProcessInstanceEntityManager().getHiProinstanceCount(null, entityNumber,
            filterSql, params, isAuditFlow);
    }
}
