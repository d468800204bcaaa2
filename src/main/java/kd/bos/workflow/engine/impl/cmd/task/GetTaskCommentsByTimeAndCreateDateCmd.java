/*
 * Selects comments made from startTime (included) to endTime (excluded), optionally only those of
 * type "comment", sorted by orderBy or by time when orderBy is null. The list is then cut in
 * memory to the first rows entries.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * The approval comments made between two times, in the given order and at most rows of them; with usePreScheme only those of the pre-computation scheme (type comment).
 */
public class GetTaskCommentsByTimeAndCreateDateCmd implements Command<List<CommentEntity>> {
    private final Date startTime;
    private final Date endTime;
    private final String orderBy;
    private final int rows;
    private final Boolean usePreScheme;

    public GetTaskCommentsByTimeAndCreateDateCmd(Date startTime, Date endTime, String orderBy, int rows, Boolean usePreScheme) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.orderBy = orderBy;
        this.rows = rows;
        this.usePreScheme = usePreScheme;
    }

    @Override
    public List<CommentEntity> execute(CommandContext commandContext) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("time", ">=", startTime));
        filters.add(new QFilter("time", "<", endTime));
        QFilter extra = filter();
        // Extra is null when the pre-computation scheme is not requested, and then every comment
        // type matches.
        if (extra != null) {
            filters.add(extra);
        }
        List<CommentEntity> comments = commandContext.getCommentEntityManager()
                .findByQueryFilters(filters.toArray(new QFilter[0]), null, orderBy == null ? "time" : orderBy);
        // A rows value of zero or less returns every match; otherwise at most rows entries are
        // copied out, for example 5 out of 12.
        return rows > 0 && comments.size() > rows ? new ArrayList<>(comments.subList(0, rows)) : comments;
    }

    private QFilter filter() {
        // Only Boolean.TRUE narrows the query; null and FALSE both leave it open.
        return Boolean.TRUE.equals(usePreScheme) ? new QFilter("type", "=", "comment") : null;
    }
}
