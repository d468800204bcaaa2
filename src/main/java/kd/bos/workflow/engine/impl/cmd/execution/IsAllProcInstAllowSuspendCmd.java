/*
 * Answers whether every given execution may be suspended. The list must be non-empty, every id
 * must be found, and none of the found executions may already be suspended.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 给定的执行实例是否都可挂起：都存在且都未挂起。
 */
public class IsAllProcInstAllowSuspendCmd implements Command<Boolean>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> executionIds;

    public IsAllProcInstAllowSuspendCmd(List<Long> executionIds) {
        this.executionIds = executionIds;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        // A null or empty list answers false, not an empty-set true.
        if (executionIds == null || executionIds.isEmpty()) {
            return false;
        }
        List<ExecutionEntity> executions = commandContext.getExecutionEntityManager()
            .findByQueryFilters(new QFilter[] { new QFilter("id", "in", executionIds) });
        // Fewer rows than ids means some id was not found. Example: ids [1,2,3] with only 1 and 3
        // stored returns false.
        if (executions.size() < executionIds.size()) {
            return false;
        }
        return executions.stream().noneMatch(ExecutionEntity::isSuspended);
    }
}
