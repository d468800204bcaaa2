/*
 * Counts historic process instances of one process definition using the same processdefinitionid
 * filter as the paged id query, so a caller can size its pages against this total.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 流程定义下的流程实例数。
 */
public class GetProcessInstanceCountByProcDefIdCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processDefinitionId;

    public GetProcessInstanceCountByProcDefIdCmd(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // Unlike the paging query, the count goes through the historic entity manager rather than
        // a raw ORM dataset.
        return commandContext.getHistoricProcessInstanceEntityManager().countByFilter("id",
            new QFilter[] { new QFilter("processdefinitionid", "=", processDefinitionId) }, true);
    }
}
