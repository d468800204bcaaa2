/*
 * Counts the definitions the user takes part in by passing the QFilter list unchanged to
 * getProcessInParticipateListDataCount. It pairs with the paging command that takes the same
 * filters.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 工作移交：用户参与的流程定义数。
 */
public class GetParticipativeProcDefListDataCountCmd implements Command<Integer>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The constructor stores the caller's list reference rather than a copy.
     */
    private List<QFilter> filters;

    public GetParticipativeProcDefListDataCountCmd(List<QFilter> filters) {
        this.filters = filters;
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        return commandContext.getProcessDefinitionEntityManager().getProcessInParticipateListDataCount(filters);
    }
}
