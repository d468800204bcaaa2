/*
 * Loads one process definition by key through the definition manager and returns the model key
 * recorded on it.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 流程定义所属的模型主键。
 */
public class GetModelIdByProcDefIdCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procDefId;

    public GetModelIdByProcDefIdCmd(Long procDefId) {
        this.procDefId = procDefId;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
        // A missing definition gives null rather than an exception; a found definition's model key
        // is returned as stored, and it may itself be null.
        return def == null ? null : def.getModelId();
    }
}
