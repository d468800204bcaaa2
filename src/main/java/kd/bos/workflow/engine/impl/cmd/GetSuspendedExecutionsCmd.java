/*
 * Returns the subset of the given executions whose suspension state equals the suspended state
 * code. It does this with one query on the execution entity manager that combines an id-in filter
 * with a state filter.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 给定执行实例中处于挂起状态的执行实例。
 */
public class GetSuspendedExecutionsCmd implements Command<List<ExecutionEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> executionIds;

    public GetSuspendedExecutionsCmd(List<Long> executionIds) {
        this.executionIds = executionIds;
    }

    @Override
    public List<ExecutionEntity> execute(CommandContext commandContext) {
        // A null or empty id list returns a new empty list without querying, so no in-filter over
        // an empty list is ever built.
        if (executionIds == null || executionIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Ids with no row, or whose row is not suspended, are simply absent from the result; e.g.
        // ids [1, 2, 3] with only 2 suspended yield one entity.
        return commandContext.getExecutionEntityManager().findByQueryFilters(new QFilter[] {
            new QFilter("id", "in", executionIds),
            new QFilter("suspensionstate", "=", ManagementConstants.SUSPENDED.getStateCode()) });
    }
}
