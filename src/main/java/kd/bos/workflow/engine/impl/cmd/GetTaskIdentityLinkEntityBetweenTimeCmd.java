/*
 * Queries runtime identity-link entities whose createdate falls within a window, using the
 * identity link manager's query builder in the same way as the task handle-log query.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * 创建时间在区间内的任务参与人，按给定排序取前rows条。
 */
public class GetTaskIdentityLinkEntityBetweenTimeCmd implements Command<List<IdentityLinkEntity>>, Serializable {
    private static final long serialVersionUID = 1L;

    private Date start;
    private Date end;
    private String orderBy;
    private int rows;

    public GetTaskIdentityLinkEntityBetweenTimeCmd(Date start, Date end, String orderBy, int rows) {
        this.start = start;
        this.end = end;
        this.orderBy = orderBy;
        this.rows = rows;
    }

    @Override
    public List<IdentityLinkEntity> execute(CommandContext commandContext) {
        EntityQueryBuilder<IdentityLinkEntity> builder = commandContext.getIdentityLinkEntityManager()
            .createQueryBuilder();
        // Both ends are inclusive, so a link created exactly at start or exactly at end is
        // included.
        builder.addFilters(new QFilter("createdate", ">=", start), new QFilter("createdate", "<=", end));
        // Sorting follows the caller's orderBy string as given, and setLimit caps the list at rows
        // entries after that sort.
        builder.orderBy(orderBy).setLimit(rows);
        return commandContext.getIdentityLinkEntityManager().findByQueryBuilder(builder);
    }
}
