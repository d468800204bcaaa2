/*
 * Loads a process definition by id and throws when it is missing.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 已部署的流程定义。
 */
public class GetDeploymentProcessDefinitionCmd implements Command<ProcessDefinition>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processDefinitionId;

    public GetDeploymentProcessDefinitionCmd(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    /**
     * Returns the entity itself as the ProcessDefinition. A missing id raises
     * WFObjectNotFoundException, with the id in the message and ProcessDefinition as the object
     * type, so callers never get null back.
     */
    @Override
    public ProcessDefinition execute(CommandContext commandContext) {
        ProcessDefinitionEntity def = commandContext.getProcessDefinitionEntityManager().findById(processDefinitionId);
        if (def == null) {
            throw new WFObjectNotFoundException(String.format("no deployed process definition found with id %s",
                processDefinitionId), ProcessDefinition.class);
        }
        return def;
    }
}
