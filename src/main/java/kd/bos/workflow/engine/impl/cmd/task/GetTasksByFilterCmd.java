/*
 * Runs the filters through the task manager, using its sorted overload only when orderBy is set,
 * then cuts the result to the first entries in memory.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * The open tasks matching the filters, optionally sorted and cut to the first rows.
 */
public class GetTasksByFilterCmd implements Command<List<TaskEntity>> {
    private final QFilter[] filters;
    private String orderBy;
    /**
     * Minus one means no cut; any value of zero or less acts the same.
     */
    private int first = -1;

    public GetTasksByFilterCmd(QFilter[] filters) {
        this.filters = filters;
    }

    public GetTasksByFilterCmd(QFilter[] filters, String orderBy, int first) {
        this.filters = filters;
        this.orderBy = orderBy;
        this.first = first;
    }

    @Override
    public List<TaskEntity> execute(CommandContext commandContext) {
        // The one-argument constructor leaves orderBy null, so that path uses the unsorted lookup;
        // the sorted call passes null as its middle argument.
        List<TaskEntity> tasks = orderBy == null
                ? commandContext.getTaskEntityManager().findByQueryFilters(filters)
                : commandContext.getTaskEntityManager().findByQueryFilters(filters, null, orderBy);
        if (first > 0 && tasks.size() > first) {
            // The kept entries are copied, so the caller gets an independent list, for example 3
            // of 8 tasks.
            return new ArrayList<>(tasks.subList(0, first));
        }
        return tasks;
    }
}
