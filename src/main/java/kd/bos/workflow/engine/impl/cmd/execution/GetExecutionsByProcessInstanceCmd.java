/*
 * Returns the child executions of one process instance through a single call to the execution
 * entity manager, with no filtering or checks of its own.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 流程实例下的子执行实例。
 */
public class GetExecutionsByProcessInstanceCmd implements Command<List<ExecutionEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Long processInstanceId;

    public GetExecutionsByProcessInstanceCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public List<ExecutionEntity> execute(CommandContext commandContext) {
        // The id is passed through unchecked.
        return commandContext.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(processInstanceId);
    }
}
