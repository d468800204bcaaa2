/*
 * Holds the parts of a query on one entity as mutable state: the entity name, filters, selected
 * fields, order and row limit. Each setter returns this so that calls can chain, and an
 * EntityManager reads the parts back through the getters. When the builder is made from a manager
 * and a CommandExecutor, singleResult runs the query itself by handing the builder to the
 * manager's findByQueryBuilder inside a command. Filters only ever accumulate, because the builder
 * has no way to remove one.
 */
package kd.bos.workflow.engine.impl.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Describes a query of one entity: its filters, selected fields, order and row limit.
 */
public class EntityQueryBuilder<T extends Entity> {

    private String entityName;

    /**
     * Kept in the order added. addFilters drops null entries, while addFilter always appends a new
     * QFilter.
     */
    private final List<QFilter> filters = new ArrayList<>();

    private String selectFields;

    private String orderBy;

    /**
     * A value of -1 means no limit. singleResult overwrites this field with 1, and the change
     * stays on the builder after the call.
     */
    private int limit = -1;

    private Class<? extends T> entityClass;

    /**
     * Set only by the manager-based constructor, together with commandExecutor. singleResult needs
     * both, and they stay null with the other two constructors.
     */
    private EntityManager<T> entityManager;

    private CommandExecutor commandExecutor;

    public EntityQueryBuilder(String entityName, String selectFields) {
        this.entityName = entityName;
        this.selectFields = selectFields;
    }

    public EntityQueryBuilder(String entityName, QFilter[] filters, String selectFields,
        Class<? extends T> entityClass) {
        // Delegates first so that the name and select fields are set before any filter is added. A
        // null array or null elements in it are skipped.
        this(entityName, selectFields);
        addFilters(filters);
        this.entityClass = entityClass;
    }

    /** A builder whose query can be run by itself, through the manager in a command of its own. */
    public EntityQueryBuilder(EntityManager<T> entityManager, CommandExecutor commandExecutor) {
        this(entityManager.getEntityName(), entityManager.getSelectFields());
        this.entityManager = entityManager;
        this.commandExecutor = commandExecutor;
    }

    /** Runs the query and gives the first entity found, or null. */
    public T singleResult() {
        return commandExecutor.execute(commandContext -> {
            // setLimit(1) changes this builder and returns it, so the manager receives the same
            // builder as a one-row query.
            List<T> list = entityManager.findByQueryBuilder(setLimit(1));
            return list.isEmpty() ? null : list.get(0);
        });
    }

    /** Adds the filter "property = value". */
    public EntityQueryBuilder<T> addFilter(String property, Object value) {
        return addFilter(property, "=", value);
    }

    public EntityQueryBuilder<T> addFilter(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public EntityQueryBuilder<T> addFilters(QFilter... qFilters) {
        if (qFilters != null) {
            for (QFilter filter : qFilters) {
                if (filter != null) {
                    filters.add(filter);
                }
            }
        }
        return this;
    }

    public QFilter[] getFilters() {
        // Returns a new array each call, so changing the array does not touch the builder's own
        // list.
        return filters.toArray(new QFilter[0]);
    }

    public EntityQueryBuilder<T> setSelectFields(String selectFields) {
        this.selectFields = selectFields;
        return this;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public EntityQueryBuilder<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public String getOrderBy() {
        return orderBy;
    }

    /** The most rows to return; -1 for all. */
    public EntityQueryBuilder<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public int getLimit() {
        return limit;
    }

    public String getEntityName() {
        return entityName;
    }

    public EntityQueryBuilder<T> setEntityName(String entityName) {
        this.entityName = entityName;
        return this;
    }

    public Class<? extends T> getEntityClass() {
        return entityClass;
    }
}
