/*
 * Chooses the open-task or the history manager by tab and passes them the user, the paging window,
 * the SQL filter with its parameters and the sort clause. The rows come back unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * One page of the tasks transferred to or by a user: open ones on the "toHandle" tab, handled ones
 * on any other.
 */
public class GetTaskCenterTransferDataCmd implements Command<DynamicObjectCollection> {
    private final int start;
    private final int limit;
    private final String uid;
    private final String tab;
    private final String filterSql;
    private final List<Object> params;
    private final String orderBy;

    public GetTaskCenterTransferDataCmd(int start, int limit, String uid, String tab, String filterSql,
            List<Object> params, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.uid = uid;
        this.tab = tab;
        this.filterSql = filterSql;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // The match is exact and case-sensitive. Unlike GetTaskCenterDataCmd, a null or empty tab
        // goes to the handled branch.
        if ("toHandle".equals(tab)) {
            return commandContext.getTaskEntityManager().getTransferToHandleTask(uid, start, limit, filterSql, params, orderBy);
        }
        // Every tab other than "toHandle" reads the history of transferred tasks.
        return commandContext.getHistoricTaskInstanceEntityManager().getTransferHandledTask(uid, start, limit, filterSql,
                params, orderBy);
    }
}
