/*
 * Loads the entities of a given entity number that match the filters, by building a query and
 * running it through FindEntityCmd.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.entity.FindEntityCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 按实体编码与条件查询实体，可指定字段与排序。
 */
public class FindEntitiesByFiltersCmd<T extends Entity> implements Command<List<T>>, Serializable {
    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private QFilter[] filters;
    /**
     * This field list is handed straight to EntityQueryBuilder. The two-argument constructor
     * leaves it and orderBy null.
     */
    private String fields;
    private String orderBy;

    public FindEntitiesByFiltersCmd(String entityNumber, QFilter[] filters) {
        this(entityNumber, filters, null, null);
    }

    public FindEntitiesByFiltersCmd(String entityNumber, QFilter[] filters, String fields, String orderBy) {
        this.entityNumber = entityNumber;
        this.filters = filters;
        this.fields = fields;
        this.orderBy = orderBy;
    }

    /**
     * A null filter array is replaced by an empty one, so addFilters always gets an array.
     * Ordering is applied only when orderBy is set. The builder and the entity number then go to
     * FindEntityCmd, and its result list is returned as is.
     */
    @Override
    public List<T> execute(CommandContext commandContext) {
        EntityQueryBuilder<T> builder = new EntityQueryBuilder<>(entityNumber, fields);
        builder.addFilters(filters == null ? new QFilter[0] : filters);
        if (orderBy != null) {
            builder.orderBy(orderBy);
        }
        return new FindEntityCmd<T>(builder, entityNumber).execute(commandContext);
    }
}
