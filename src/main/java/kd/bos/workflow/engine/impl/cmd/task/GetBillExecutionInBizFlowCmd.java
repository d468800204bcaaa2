/*
 * Reads the child executions of one process instance from the execution entity manager and keeps,
 * in the order returned, only those that report themselves as bill executions.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The bill executions (one per bill taking part) of a business flow instance.
 */
public class GetBillExecutionInBizFlowCmd implements Command<List<ExecutionEntity>> {
    private final Long processInstanceId;

    public GetBillExecutionInBizFlowCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public List<ExecutionEntity> execute(CommandContext commandContext) {
        List<ExecutionEntity> result = new ArrayList<>();
        for (ExecutionEntity exe : commandContext.getExecutionEntityManager()
                .findChildExecutionsByProcessInstanceId(processInstanceId)) {
            // Child executions that are not bill executions are dropped; when none qualify, the
            // result is an empty list rather than null.
            if (exe.isBillExecution()) {
                result.add(exe);
            }
        }
        return result;
    }
}
