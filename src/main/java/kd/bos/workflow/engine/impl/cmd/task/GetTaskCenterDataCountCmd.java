package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * The number of tasks of a user in the task centre by type (as WorkflowService.getTaskCountByType
 * passes it): the open tasks ("toHandle") or the handled ones, of a bill type and entity, with the
 * caller's SQL filter.
 */
public class GetTaskCenterDataCountCmd implements Command<Long> {
    protected final String uid;
    protected final String type;
    protected final String billType;
    protected final String entityNumber;
    protected final String filterSql;
    protected final List<Object> params;

    public GetTaskCenterDataCountCmd(String uid, String type, String billType, String entityNumber, String filterSql,
            List<Object> params) {
        this.uid = uid;
        this.type = type;
        this.billType = billType;
        this.entityNumber = entityNumber;
        this.filterSql = filterSql;
        this.params = params;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        if (WfUtils.isNotEmpty(type) && !"toHandle".equals(type)) {
            return commandContext.getHistoricTaskInstanceEntityManager().getHandledTasksCountByAssigneeid(uid, billType,
                    entityNumber, filterSql, params);
        }
        return commandContext.getTaskEntityManager().getToHandleTasksCountByParticipantId(uid, billType, entityNumber,
                filterSql, params);
    }
}
