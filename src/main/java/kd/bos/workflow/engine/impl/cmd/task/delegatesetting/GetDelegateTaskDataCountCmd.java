/*
 * Counts through the historic task manager with the given filter and flag, unchanged. It pairs
 * with GetDelegateTaskDataCmd, which takes the same filterSql, params and flag for the page
 * itself.
 */
package kd.bos.workflow.engine.impl.cmd.task.delegatesetting;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The number of tasks handed on by delegation (all delegations when includeAllDelegate is set).
 */
public class GetDelegateTaskDataCountCmd implements Command<Long> {
    private final String filterSql;
    private final List<Object> params;
    private final boolean includeAllDelegate;

    public GetDelegateTaskDataCountCmd(String filterSql, List<Object> params) {
        // As with the page command, the two-argument form leaves includeAllDelegate false.
        this(filterSql, params, false);
    }

    public GetDelegateTaskDataCountCmd(String filterSql, List<Object> params, boolean includeAllDelegate) {
        this.filterSql = filterSql;
        this.params = params;
        this.includeAllDelegate = includeAllDelegate;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        return commandContext.getHistoricTaskInstanceEntityManager().getDelegateTasksDataCount(filterSql, params,
                includeAllDelegate);
    }
}
