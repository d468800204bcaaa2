/*
 * Queries task handle-log entities created within a time window, building the query with the
 * manager's query builder and running it through the same manager.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

/**
 * 创建时间在区间内的任务办理记录，按给定排序取前rows条。
 */
public class GetTaskHandleLogBetweentTimeCmd implements Command<List<TaskHandleLogEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Date start;
    private Date end;
    private String orderBy;
    private int rows;

    public GetTaskHandleLogBetweentTimeCmd(Date start, Date end, String orderBy, int rows) {
        this.start = start;
        this.end = end;
        this.orderBy = orderBy;
        this.rows = rows;
    }

    @Override
    public List<TaskHandleLogEntity> execute(CommandContext commandContext) {
        EntityQueryBuilder<TaskHandleLogEntity> builder = commandContext.getTaskHandleLogEntityManager()
            .createQueryBuilder();
        // Both bounds are inclusive: with start 09:00 and end 10:00, logs created at exactly 09:00
        // or exactly 10:00 are both returned.
        builder.addFilters(new QFilter("createdate", ">=", start), new QFilter("createdate", "<=", end));
        // orderBy is passed through unchanged, and setLimit caps the result at the first rows
        // entries in that order; e.g. rows 50 gives at most 50 logs.
        builder.orderBy(orderBy).setLimit(rows);
        return commandContext.getTaskHandleLogEntityManager().findByQueryBuilder(builder);
    }
}
