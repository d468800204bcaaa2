/*
 * Counts rows of one entity by resolving its manager through EntityManagers and counting the id
 * field under the given filters.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 按条件统计实体数量；distinct为真时按不同主键计数。
 */
public class CountEntityCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private QFilter[] filters;
    /**
     * True by default; only the three-argument constructor changes it.
     */
    private boolean distinct = true;

    public CountEntityCmd(String entityNumber, QFilter[] filters) {
        this.entityNumber = entityNumber;
        this.filters = filters;
    }

    public CountEntityCmd(String entityNumber, EntityQueryBuilder<?> queryBuilder) {
        // Only the builder's filters are copied at construction; the builder itself is not kept.
        this(entityNumber, queryBuilder.getFilters());
    }

    public CountEntityCmd(String entityNumber, EntityQueryBuilder<?> queryBuilder, boolean distinct) {
        this(entityNumber, queryBuilder.getFilters());
        this.distinct = distinct;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // A null filter array is passed as an empty array rather than null.
        return EntityManagers.get(commandContext, entityNumber).countByFilter("id",
            filters == null ? new QFilter[0] : filters, distinct);
    }
}
