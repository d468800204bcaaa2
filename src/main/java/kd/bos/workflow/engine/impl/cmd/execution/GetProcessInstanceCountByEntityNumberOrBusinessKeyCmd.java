/*
 * Counts historic process instances that match an entity number, a business key, or both. It uses
 * the same filter builder as the paged id query, so the count agrees with the rows that can be
 * paged.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 实体编码或单据主键下的流程实例数。
 */
public class GetProcessInstanceCountByEntityNumberOrBusinessKeyCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String businessKey;

    public GetProcessInstanceCountByEntityNumberOrBusinessKeyCmd(String entityNumber, String businessKey) {
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // When both values are empty, the filter array is empty, the same case the paged query
        // gets.
        return commandContext.getHistoricProcessInstanceEntityManager().countByFilter("id",
            GetProcInstIdsByEntityNumberOrBusinessKeyCmd.filters(entityNumber, businessKey), true);
    }
}
