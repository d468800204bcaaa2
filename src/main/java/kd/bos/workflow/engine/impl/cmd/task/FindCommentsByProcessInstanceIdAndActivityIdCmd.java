/*
 * Asks the comment entity manager for the comments that match both the process instance id and the
 * activity id, sorted on the "time" field.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * The approval comments made at one node of a process instance, in time order.
 */
public class FindCommentsByProcessInstanceIdAndActivityIdCmd implements Command<List<CommentEntity>> {
    private final Long processInstanceId;
    private final String activityId;

    public FindCommentsByProcessInstanceIdAndActivityIdCmd(Long processInstanceId, String activityId) {
        this.processInstanceId = processInstanceId;
        this.activityId = activityId;
    }

    @Override
    public List<CommentEntity> execute(CommandContext commandContext) {
        // Both filters apply together, so comments of the same activity id in other instances are
        // left out.
        QFilter[] filters = {new QFilter("processinstanceid", "=", processInstanceId),
            new QFilter("activityid", "=", activityId)};
        return commandContext.getCommentEntityManager().findByQueryFilters(filters, null, "time");
    }
}
