/*
 * Returns one page of the process definitions a user takes part in, delegating entirely to the
 * process definition entity manager within the caller's command.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 工作移交：用户参与的流程定义（分页）。
 */
public class GetParticipativeProcDefListDataCmd implements Command<DynamicObjectCollection>, Serializable {
    private static final long serialVersionUID = 1L;

    private int start;
    private int limit;
    private List<QFilter> filters;
    private String orderBy;

    public GetParticipativeProcDefListDataCmd(int start, int limit, List<QFilter> filters, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // start, limit, filters and orderBy pass through unchanged, so their meaning, including
        // how paging counts, is defined by the entity manager.
        return commandContext.getProcessDefinitionEntityManager()
            .getProcessInParticipateListData(start, limit, filters, orderBy);
    }
}
