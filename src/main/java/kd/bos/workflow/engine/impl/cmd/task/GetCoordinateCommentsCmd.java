/*
 * Queries comments whose time lies in the half-open range [startTime, endTime) and filters them on
 * type "coordinate" by equality or inequality, as needCoordinate chooses. It then sorts them and
 * cuts the list to rows entries.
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
 * The coordinate comments made between two times, at most rows of them; without needCoordinate the other comments instead.
 */
public class GetCoordinateCommentsCmd implements Command<List<CommentEntity>> {
    private final Date startTime;
    private final Date endTime;
    private final String orderBy;
    private final int rows;
    private final boolean needCoordinate;

    public GetCoordinateCommentsCmd(Date startTime, Date endTime, String orderBy, int rows, boolean needCoordinate) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.orderBy = orderBy;
        this.rows = rows;
        this.needCoordinate = needCoordinate;
    }

    @Override
    public List<CommentEntity> execute(CommandContext commandContext) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("time", ">=", startTime));
        filters.add(new QFilter("time", "<", endTime));
        // filter() never returns null, so this check always adds the type filter.
        QFilter extra = filter();
        if (extra != null) {
            filters.add(extra);
        }
        List<CommentEntity> comments = commandContext.getCommentEntityManager()
                .findByQueryFilters(filters.toArray(new QFilter[0]), null, orderBy == null ? "time" : orderBy);
        // A rows value of zero or less means no limit. With rows 10 and 25 comments, a new list of
        // the first 10 is returned; with 8 comments, the query's own list is returned.
        return rows > 0 && comments.size() > rows ? new ArrayList<>(comments.subList(0, rows)) : comments;
    }

    private QFilter filter() {
        return new QFilter("type", needCoordinate ? "=" : "!=", "coordinate");
    }
}
