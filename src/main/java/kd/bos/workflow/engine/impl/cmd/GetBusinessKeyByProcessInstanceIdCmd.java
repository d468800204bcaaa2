/*
 * Looks up a process instance's bill key from its historic record.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * 流程实例的单据主键（运行中或已结束）。
 */
public class GetBusinessKeyByProcessInstanceIdCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processInstanceId;

    public GetBusinessKeyByProcessInstanceIdCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    /**
     * The lookup uses the historic instance table, not the runtime one. An unknown id returns null
     * instead of throwing.
     */
    @Override
    public String execute(CommandContext commandContext) {
        HistoricProcessInstanceEntity hi = commandContext.getHistoricProcessInstanceEntityManager()
            .findById(processInstanceId);
        return hi == null ? null : hi.getBusinessKey();
    }
}
