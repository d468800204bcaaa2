/*
 * Looks up one process definition by id and reports whether it is suspended, throwing when the
 * definition does not exist.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 流程定义是否已挂起（停用）。
 */
public class IsProcessDefinitionSuspendedCmd implements Command<Boolean>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processDefinitionId;

    public IsProcessDefinitionSuspendedCmd(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findById(processDefinitionId);
        // A missing definition throws WFObjectNotFoundException instead of returning false, so
        // callers can tell an absent definition from an active one.
        if (def == null) {
            throw new WFObjectNotFoundException(String.format("process definition %s not found", processDefinitionId),
                ProcessDefinitionEntity.class);
        }
        // Boolean.TRUE.equals yields false rather than throwing if isSuspended gives null.
        return Boolean.TRUE.equals(def.isSuspended());
    }
}
