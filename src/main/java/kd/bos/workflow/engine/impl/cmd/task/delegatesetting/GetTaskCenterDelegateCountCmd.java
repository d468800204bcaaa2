package kd.bos.workflow.engine.impl.cmd.task.delegatesetting;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The number of tasks delegated to or by a user: open ones on the "toHandle" tab, handled ones on
 * any other.
 */
public class GetTaskCenterDelegateCountCmd implements Command<Integer> {
    private final String uid;
    private final String tab;
    private final String filterSql;
    private final List<Object> params;

    public GetTaskCenterDelegateCountCmd(String uid, String tab, String filterSql, List<Object> params) {
        this.uid = uid;
        this.tab = tab;
        this.filterSql = filterSql;
        this.params = params;
    }

    @Override
    public Integer execute(CommandContext commandContext) {
        if ("toHandle".equals(tab)) {
            return commandContext.getTaskEntityManager().getDelegateToHandleTaskCount(uid, filterSql, params);
        }
        return commandContext.getHistoricTaskInstanceEntityManager().getDelegateHandledTaskCount(uid, filterSql, params);
    }
}
