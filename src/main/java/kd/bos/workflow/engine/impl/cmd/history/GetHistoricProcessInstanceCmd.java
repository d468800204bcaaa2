/*
 * Loads one historic process instance by id.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * 历史流程实例。
 */
public class GetHistoricProcessInstanceCmd implements Command<HistoricProcessInstanceEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    public GetHistoricProcessInstanceCmd(Long id) {
        this.id = id;
    }

    @Override
    public HistoricProcessInstanceEntity execute(CommandContext commandContext) {
        // A null id returns null without calling the manager; otherwise findById's result is
        // returned as is.
        return id == null ? null : commandContext.getHistoricProcessInstanceEntityManager().findById(id);
    }
}
