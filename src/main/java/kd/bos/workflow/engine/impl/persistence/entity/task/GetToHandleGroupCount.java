/*
 * Counts the active tasks of the current request's user that carry a nonzero group number. It runs
 * two queries: first the user's participant links with a nonzero task id, then the tasks matching
 * those ids.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * Counts the current user's tasks to handle that were put in a to-handle group.
 */
public class GetToHandleGroupCount implements Command<Long> {

    @Override
    public Long execute(CommandContext commandContext) {
        Long userId = RequestContext.get().getCurrUserId();
        // A set is used so that a task the user is linked to more than once is counted once.
        Set<Long> taskIds = new HashSet<>();
        for (DynamicObject link : QueryServiceHelper.query("wf_participant", "taskid",
            new QFilter[] {new QFilter("userid", "=", userId), new QFilter("taskid", "!=", 0L)})) {
            taskIds.add(link.getLong("taskid"));
        }
        // With no linked tasks the count is 0, and the task query with an empty in-list is not
        // run.
        if (taskIds.isEmpty()) {
            return 0L;
        }
        // Only the size of the result is used; the result is every matching id row, not a database
        // count.
        return (long) QueryServiceHelper.query("wf_task", "id", new QFilter[] {new QFilter("id", "in", taskIds),
            new QFilter("groupnumber", "!=", 0L), new QFilter("active", "=", true)}).size();
    }
}
