/*
 * Declares what a manager offers for one entity type: wrapping DynamicObjects, id and filter
 * lookups, counting, single and batch writes with optional events, and raw batch SQL.
 * AbstractEntityManager implements each of these operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;

/**
 * Loads, stores and removes one kind of entity.
 */
public interface EntityManager<T extends Entity> {

    T create();

    T create(DynamicObject dynamicObject);

    T findById(Long id);

    boolean exist(Long id);

    boolean exist(QFilter[] filters);

    List<T> findByQueryFilters(QFilter[] filters);

    List<T> findByQueryFilters(QFilter[] filters, boolean useCache);

    List<T> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy);

    EntityQueryBuilder<T> createQueryBuilder();

    EntityQueryBuilder<T> createQueryBuilder(ProcessEngineConfigurationImpl configuration);

    List<T> findByQueryBuilder(EntityQueryBuilder<T> queryBuilder);

    /**
     * Narrows the loaded fields; in AbstractEntityManager an empty value keeps the getSelectFields
     * default.
     */
    T findById(Long id, String selectFields);

    T findOneByCondition(QFilter[] filters, String selectFields, String orderBy);

    long countByFilter(String field, QFilter[] filters, boolean distinct);

    void batchInsert(List<T> entities);

    void batchUpdate(List<T> entities);

    void insert(T entity);

    /**
     * The boolean forms choose whether entity events are raised, while the one-argument forms
     * raise them.
     */
    void insert(T entity, boolean fireCreateEvent);

    T update(T entity);

    T update(T entity, boolean fireUpdateEvent);

    void delete(Long id);

    void delete(T entity);

    void delete(T entity, boolean fireDeleteEvent);

    void deleteByFilters(QFilter[] filters);

    void addBatchSQLInfo(BatchSQLInfo batchSQLInfo);

    String getEntityName();

    String getSelectFields();
}
