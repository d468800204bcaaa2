/*
 * Lists entities of one entity number through the manager EntityManagers resolves, using either a
 * query builder or a plain filter array, whichever the constructor supplied.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 按查询条件获取实体列表。
 */
public class FindEntityCmd<T extends Entity> implements Command<List<T>>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so after serialization only filters and the entity number remain; a command built
     * with a builder then takes the filter path with null filters, passed on as an empty array.
     */
    private transient EntityQueryBuilder<T> queryBuilder;
    private QFilter[] filters;
    private String entityNumber;

    public FindEntityCmd(EntityQueryBuilder<T> queryBuilder, String entityNumber) {
        this.queryBuilder = queryBuilder;
        this.entityNumber = entityNumber;
    }

    public FindEntityCmd(QFilter[] filters, String entityNumber) {
        this.filters = filters;
        this.entityNumber = entityNumber;
    }

    @Override
    public List<T> execute(CommandContext commandContext) {
        EntityManager<T> manager = EntityManagers.get(commandContext, entityNumber);
        // The builder wins when present; each constructor sets only one of the two sources.
        if (queryBuilder != null) {
            return manager.findByQueryBuilder(queryBuilder);
        }
        // A null filter array is passed on as an empty one.
        return manager.findByQueryFilters(filters == null ? new QFilter[0] : filters);
    }
}
