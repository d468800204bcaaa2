/*
 * Finds the process definition with a given key inside one deployment by delegating to
 * findProcessDefinitionByDeploymentAndKey of the process definition manager. Both arguments are
 * passed through without checks.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 部署中给定编码的流程定义。
 */
public class GetProcdefByDIdCmd implements Command<ProcessDefinitionEntity>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long deploymentId;
    private String key;

    public GetProcdefByDIdCmd(Long deploymentId, String key) {
        this.deploymentId = deploymentId;
        this.key = key;
    }

    @Override
    public ProcessDefinitionEntity execute(CommandContext commandContext) {
        return commandContext.getProcessDefinitionEntityManager().findProcessDefinitionByDeploymentAndKey(deploymentId,
            key);
    }
}
