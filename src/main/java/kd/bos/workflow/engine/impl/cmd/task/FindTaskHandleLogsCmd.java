/*
 * Always filters the handle logs on the task id. With a user id, it adds type "transfer" and
 * requires the user to be the owner or the assignee. Otherwise it adds the given types, if there
 * are any. The logs are sorted on createdate.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * The handle logs of a task, either of the given types (all when none is given), or the
 * transfers the user made or received in it, oldest first.
 */
public class FindTaskHandleLogsCmd implements Command<List<TaskHandleLogEntity>> {
    private final Long taskId;
    /**
     * Non-final: each constructor sets only one of types and userId and leaves the other null, and
     * that choice picks the branch in execute.
     */
    private String[] types;
    private Long userId;

    public FindTaskHandleLogsCmd(Long taskId, String... types) {
        this.taskId = taskId;
        this.types = types;
    }

    public FindTaskHandleLogsCmd(Long taskId, Long userId) {
        this.taskId = taskId;
        this.userId = userId;
    }

    @Override
    public List<TaskHandleLogEntity> execute(CommandContext commandContext) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("taskid", "=", taskId));
        // userId takes precedence over types. The varargs constructor called with no types gives
        // an empty array, which adds no type filter.
        if (userId != null) {
            filters.add(new QFilter("type", "=", "transfer"));
            // The or joins owner and assignee inside one filter, which is then combined with the
            // task id and type filters.
            filters.add(new QFilter("ownerid", "=", userId).or("assigneeid", "=", userId));
        } else if (types != null && types.length > 0) {
            filters.add(new QFilter("type", "in", types));
        }
        return commandContext.getTaskHandleLogEntityManager()
                .findByQueryFilters(filters.toArray(new QFilter[0]), null, "createdate");
    }
}
