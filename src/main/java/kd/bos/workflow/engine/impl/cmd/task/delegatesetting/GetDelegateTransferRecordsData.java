/*
 * Builds one QFilter on the task id and extends it by one of two branches. It then reads the
 * matching handle log entities, sorted by createdate.
 */
package kd.bos.workflow.engine.impl.cmd.task.delegatesetting;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * The hand-on records of a task for a user, oldest first: the delegations the system made for the
 * user (isAgentFromSys), or the transfers the user made.
 */
public class GetDelegateTransferRecordsData implements Command<List<TaskHandleLogEntity>> {
    private final Long taskId;
    private final Long userId;
    private final boolean isAgentFromSys;

    public GetDelegateTransferRecordsData(Long taskId, Long userId, boolean isAgentFromSys) {
        this.taskId = taskId;
        this.userId = userId;
        this.isAgentFromSys = isAgentFromSys;
    }

    @Override
    public List<TaskHandleLogEntity> execute(CommandContext commandContext) {
        QFilter filter = new QFilter("taskid", "=", taskId);
        if (isAgentFromSys) {
            // The or is built inside its own QFilter before being joined, so it groups as
            // (delegateid = user or ownerid = user): a delegate record counts when the user is on
            // either side of it.
            filter.and(new QFilter("type", "=", "delegate")).and(new QFilter("delegateid", "=", userId)
                    .or("ownerid", "=", userId));
        } else {
            // A transfer counts only when the user is the owner on the record.
            filter.and(new QFilter("type", "=", "transfer")).and(new QFilter("ownerid", "=", userId));
        }
        return commandContext.getTaskHandleLogEntityManager().findByQueryFilters(new QFilter[] {filter}, null,
                "createdate");
    }
}
