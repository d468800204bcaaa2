/*
 * Lists the direct child process instances of a process instance.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * 流程实例的直接子流程实例。
 */
public class GetChildProcessInstancesCmd implements Command<List<HistoricProcessInstanceEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procInstId;

    public GetChildProcessInstancesCmd(Long procInstId) {
        this.procInstId = procInstId;
    }

    /**
     * Matches historic instances whose superprocessinstanceid equals the given id, so only one
     * level is returned; grandchildren need a further call for each child. A null id goes into the
     * filter unchanged.
     */
    @Override
    public List<HistoricProcessInstanceEntity> execute(CommandContext commandContext) {
        return commandContext.getHistoricProcessInstanceEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("superprocessinstanceid", "=", procInstId) });
    }
}
