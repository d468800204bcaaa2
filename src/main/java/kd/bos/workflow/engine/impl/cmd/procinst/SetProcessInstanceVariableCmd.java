/*
 * Command that finds an execution by id and sets one variable on it. It throws
 * WFObjectNotFoundException, naming the id, when no execution is found and before anything is
 * changed.
 */
package kd.bos.workflow.engine.impl.cmd.procinst;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 设置流程实例变量。
 */
public class SetProcessInstanceVariableCmd implements Command<Void>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long procInstId;
    private String variableName;
    private Object value;

    public SetProcessInstanceVariableCmd(Long procInstId, String variableName, Object value) {
        this.procInstId = procInstId;
        this.variableName = variableName;
        this.value = value;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Any execution id is looked up, not only an instance's; the command does nothing to check
        // which kind it found.
        ExecutionEntity instance = commandContext.getExecutionEntityManager().findById(procInstId);
        if (instance == null) {
            throw new WFObjectNotFoundException(String.format("process instance %s not found", procInstId),
                ExecutionEntity.class);
        }
        // The value is stored under variableName as given, with no type check here.
        instance.setVariable(variableName, value);
        return null;
    }
}
