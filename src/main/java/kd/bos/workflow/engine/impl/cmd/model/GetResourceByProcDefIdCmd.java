/*
 * Resolves a process definition by key and returns the resource its resourceId points to. A
 * definition that does not exist gives null.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 流程定义的模型资源。
 */
public class GetResourceByProcDefIdCmd implements Command<ResourceEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procDefId;

    public GetResourceByProcDefIdCmd(Long procDefId) {
        this.procDefId = procDefId;
    }

    @Override
    public ResourceEntity execute(CommandContext commandContext) {
        ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
        // The two lookups run in order: the definition first, then the resource by the id stored
        // on it.
        return def == null ? null : commandContext.getResourceEntityManager().findById(def.getResourceId());
    }
}
