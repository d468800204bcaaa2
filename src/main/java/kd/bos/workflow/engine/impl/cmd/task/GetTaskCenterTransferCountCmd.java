package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The number of tasks transferred to or by a user: open ones on the "toHandle" tab, handled ones on
 * any other.
 */
public class GetTaskCenterTransferCountCmd implements Command<Integer> {
    private final String uid;
    private final String tab;
    private final String filterSql;
    private final List<Object> params;

    public GetTaskCenterTransferCountCmd(String uid, String tab, String filterSql, List<Object> params) {
        this.uid = uid;
        this.tab = tab;
        this.filterSql = filterSql;
        this.params = params;
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        if ("toHandle".equals(tab)) {
            return commandContext.getTaskEntityManager().getTransferToHandleTaskCount(uid, filterSql, params);
        }
        return commandContext.getHistoricTaskInstanceEntityManager().getTransferHandledTaskCount(uid, filterSql, params);
    }
}
