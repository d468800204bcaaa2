/*
 * Reads the variable instances of one execution, either all of them or a named subset.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 执行实例的变量实例：可限定变量名；isLocal为真时只取本执行实例上的变量。
 */
public class GetExecutionVariableInstancesCmd implements Command<Map<String, VariableInstance>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long executionId;
    private Collection<String> variableNames;
    /**
     * When true, the Local variants of the execution's getters are used; when false, the non-local
     * getters are used.
     */
    private boolean isLocal;

    public GetExecutionVariableInstancesCmd(Long executionId, Collection<String> variableNames, boolean isLocal) {
        this.executionId = executionId;
        this.variableNames = variableNames;
        this.isLocal = isLocal;
    }

    /**
     * A missing execution raises WFObjectNotFoundException instead of returning an empty map. A
     * null or empty name collection means no restriction and calls the no-argument getter;
     * otherwise the names are passed on. Each of the four combinations of names given or not, and
     * local or not, maps to exactly one getter.
     */
    @Override
    public Map<String, VariableInstance> execute(CommandContext commandContext) {
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
        if (execution == null) {
            throw new WFObjectNotFoundException(String.format("execution %s doesn't exist", executionId),
                ExecutionEntity.class);
        }
        if (variableNames == null || variableNames.isEmpty()) {
            return isLocal ? execution.getVariableInstancesLocal() : execution.getVariableInstances();
        }
        return isLocal ? execution.getVariableInstancesLocal(variableNames)
            : execution.getVariableInstances(variableNames);
    }
}
