/*
 * Passes its page, filter and order unchanged to the historic task manager's delegate query; the
 * command adds no conditions of its own. GetDelegateTaskDataCountCmd takes the same filterSql,
 * params and flag, so a page and its total agree when both are built from the same values.
 */
package kd.bos.workflow.engine.impl.cmd.task.delegatesetting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * One page of the tasks handed on by delegation (all delegations when includeAllDelegate is set).
 */
public class GetDelegateTaskDataCmd implements Command<DynamicObjectCollection> {
    /**
     * start and limit are handed on as given; no default or bound is applied here.
     */
    private final int start;
    private final int limit;
    private final String filterSql;
    private final List<Object> params;
    private final String orderBy;
    private final boolean includeAllDelegate;

    public GetDelegateTaskDataCmd(int start, int limit, String filterSql, List<Object> params, String orderBy) {
        // The shorter form leaves includeAllDelegate false.
        this(start, limit, filterSql, params, orderBy, false);
    }

    public GetDelegateTaskDataCmd(int start, int limit, String filterSql, List<Object> params, String orderBy,
            boolean includeAllDelegate) {
        this.start = start;
        this.limit = limit;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
        this.includeAllDelegate = includeAllDelegate;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        return commandContext.getHistoricTaskInstanceEntityManager().getDelegateTasks(start, limit, filterSql, params,
                orderBy, includeAllDelegate);
    }
}
