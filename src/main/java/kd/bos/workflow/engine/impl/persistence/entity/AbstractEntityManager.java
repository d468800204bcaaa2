/*
 * This is the base class for the engine's entity managers. A subclass names its entity class, and
 * may also name the entity number and the fields to select. The base class builds queries, loads
 * rows through BusinessDataServiceHelper and wraps them as entities. When caching is used, rows go
 * through the current command's DbSqlSession, so a row read twice in one command yields the same
 * object and its unsaved changes. Inserts, updates and deletes are handed to that session, stamped
 * with clock times, and announced as entity events when the dispatcher is enabled. The class also
 * exposes configuration services and sibling managers.
 */
package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.EntityUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.db.DbSqlSession;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.history.HistoryManager;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcCompactEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTrdDataSourceRecordEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableScopeImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityManager;
import kd.bos.workflow.engine.runtime.Clock;

/**
 * Loads, stores and removes one kind of entity through the platform's ORM, within the current
 * command context.
 */
public abstract class AbstractEntityManager<T extends Entity> implements EntityManager<T> {

    /** The setting that turns on counting the records of each execution. */
    public static final String EXECUTION_COUNT_SETTING = "workflow.enableExecutionRelationshipCounts";

    /**
     * One logger, named for the base class, shared by every subclass.
     */
    protected static final Log logger = LogFactory.getLog(AbstractEntityManager.class);

    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    protected AbstractEntityManager(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
        // This calls overridable methods during construction. A subclass's getManagedEntityClass
        // and getEntityName therefore run before the subclass's own fields are set, and must not
        // depend on them.
        AbstractEntity.registerEntityNumber(getManagedEntityClass(), getEntityName());
    }

    /**
     * The class used to wrap every loaded row. It is also the key for cache lookups in the
     * session.
     */
    public abstract Class<? extends T> getManagedEntityClass();

    /** The entity number; by default the one of the managed entity class. */
    @Override
    public String getEntityName() {
        // Builds a throwaway entity only to read its type name. Queries call this method, so each
        // call creates an instance unless a subclass overrides it with a constant.
        T probe = EntityUtil.createEntity(getManagedEntityClass());
        return probe.getDynObjTypeName();
    }

    /** The fields loaded by queries; empty for all fields of the entity. */
    @Override
    public String getSelectFields() {
        return "";
    }

    public String getTableName() {
        // Example: entity number wf_task gives table t_wf_task.
        return "t_" + getEntityName();
    }

    public String getMultiLangTableName() {
        // Example: entity number wf_task gives multilingual table t_wf_task_l.
        return getTableName() + "_l";
    }

    // create ////////////////////////////////////////////////////////////////

    @Override
    public T create() {
        // Wraps a new, empty record of this entity type. Nothing is inserted until insert is
        // called.
        return create(BusinessDataServiceHelper.newDynamicObject(getEntityName()));
    }

    @Override
    public T create(DynamicObject dynamicObject) {
        return EntityUtil.createEntity(getManagedEntityClass(), dynamicObject);
    }

    // queries ///////////////////////////////////////////////////////////////

    @Override
    public EntityQueryBuilder<T> createQueryBuilder() {
        // Empty select fields make the load read all fields of the entity.
        return new EntityQueryBuilder<>(getEntityName(), getSelectFields());
    }

    /** A query of this manager's entities that runs by itself in the engine. */
    public EntityQueryBuilder<T> createQueryBuilder(ProcessEngineConfigurationImpl configuration) {
        // Unlike the no-argument form, this builder is bound to this manager and the
        // configuration's command executor.
        return new EntityQueryBuilder<>(this, configuration.getCommandExecutor());
    }

    @Override
    public T findById(Long id) {
        return findById(id, getSelectFields());
    }

    public T findById(Long id, String selectFields) {
        // Null and 0 both count as no id and return null without any query.
        if (id == null || id == 0L) {
            return null;
        }
        // A cached entity is returned as held, even when selectFields asks for fields it was not
        // loaded with.
        T cached = getDbSqlSession().findInCache(getManagedEntityClass(), id);
        if (cached != null) {
            return cached;
        }
        // On a cache miss, the loaded entity is also put into the session cache, because
        // findByQueryBuilder caches by default.
        List<T> list = findByQueryFilters(new QFilter[] {new QFilter("id", "=", id)}, selectFields, null);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public boolean exist(Long id) {
        // A null id gives false without a query. Unlike findById, an id of 0 is still queried.
        return id != null && QueryServiceHelper.exists(getEntityName(), new QFilter[] {new QFilter("id", "=", id)});
    }

    @Override
    public boolean exist(QFilter[] filters) {
        return QueryServiceHelper.exists(getEntityName(), filters);
    }

    @Override
    public List<T> findByQueryFilters(QFilter[] filters) {
        return findByQueryFilters(filters, getSelectFields(), null);
    }

    /** With useCache, rows already held by this command come back as the held entities. */
    @Override
    public List<T> findByQueryFilters(QFilter[] filters, boolean useCache) {
        // Uses the manager's default select fields and no ordering.
        return findByQueryBuilder(createQueryBuilder().addFilters(filters), useCache);
    }

    @Override
    public List<T> findByQueryFilters(QFilter[] filters, String selectFields, String orderBy) {
        EntityQueryBuilder<T> qb = createQueryBuilder().addFilters(filters).orderBy(orderBy);
        // Null or empty selectFields keeps the builder's default, which is the manager's own
        // select fields.
        if (WfUtils.isNotEmpty(selectFields)) {
            qb.setSelectFields(selectFields);
        }
        return findByQueryBuilder(qb);
    }

    @Override
    public List<T> findByQueryBuilder(EntityQueryBuilder<T> queryBuilder) {
        // The one-argument form always uses the command cache.
        return findByQueryBuilder(queryBuilder, true);
    }

    /**
     * Runs the query. With useCache, a row already held by this command is returned as the held
     * entity, so its unsaved changes stay visible, and a row read the first time is held from then
     * on: one row read twice in a command is one entity.
     */
    public List<T> findByQueryBuilder(EntityQueryBuilder<T> queryBuilder, boolean useCache) {
        // A builder that names its own entity number overrides the manager's.
        String entityName = WfUtils.isNotEmpty(queryBuilder.getEntityName()) ? queryBuilder.getEntityName()
            : getEntityName();
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, selectFieldsOf(queryBuilder),
            queryBuilder.getFilters(), queryBuilder.getOrderBy(), queryBuilder.getLimit());
        List<T> result = new ArrayList<>(rows.length);
        // The session is fetched once per call. With caching off it stays null, so rows are
        // neither looked up nor stored.
        DbSqlSession session = useCache ? getDbSqlSession() : null;
        for (DynamicObject row : rows) {
            // A primary key that is not a Number gives a null id for the lookup.
            T entity = session != null ? session.findInCache(getManagedEntityClass(), toLong(row.getPkValue())) : null;
            if (entity == null) {
                // A row not yet held is wrapped and stored, so the next read in this command
                // returns this same object.
                entity = create(row);
                if (session != null) {
                    session.putCache(entity);
                }
            }
            result.add(entity);
        }
        return result;
    }

    public List<T> findByQueryBuilder(EntityQueryBuilder<T> queryBuilder, CachedEntityMatcher<T> matcher,
        Object param, boolean checkCache) {
        // Delegates to getList with the same arguments.
        return getList(queryBuilder, matcher, param, checkCache);
    }

    /**
     * Runs the query, then adds the entities held by this command that the matcher retains for
     * the parameter and that the query did not return.
     */
    public List<T> getList(EntityQueryBuilder<T> queryBuilder, CachedEntityMatcher<T> matcher, Object param,
        boolean checkCache) {
        List<T> result = findByQueryBuilder(queryBuilder, checkCache);
        // Cached entities are merged in only when checkCache is set and a matcher is given.
        if (checkCache && matcher != null) {
            Set<Long> ids = new HashSet<>();
            for (T entity : result) {
                ids.add(entity.getId());
            }
            for (T cached : getDbSqlSession().findInCache(getManagedEntityClass())) {
                // Example: the query returns ids 1 and 2, and the cache holds 2 and 3, with 3 not
                // deleted and retained by the matcher. The result is 1, 2, 3, because 2 is not
                // added twice.
                if (!cached.isDeleted() && !ids.contains(cached.getId()) && matcher.isRetained(cached, param)) {
                    result.add(cached);
                }
            }
        }
        return result;
    }

    public T findOneByCondition(EntityQueryBuilder<T> queryBuilder) {
        // The query is limited to one row, so the first row in the builder's order is returned.
        List<T> list = findByQueryBuilder(queryBuilder.setLimit(1));
        return list.isEmpty() ? null : list.get(0);
    }

    public T findOneByCondition(QFilter[] filters, String selectFields, String orderBy) {
        EntityQueryBuilder<T> qb = createQueryBuilder().addFilters(filters).orderBy(orderBy);
        if (WfUtils.isNotEmpty(selectFields)) {
            qb.setSelectFields(selectFields);
        }
        return findOneByCondition(qb);
    }

    /** Runs raw SQL whose first selected column is the id and loads the entities in row order. */
    public List<T> findEntityBySQLFilter(String sql, Object[] params) {
        List<Long> ids = new ArrayList<>();
        // The raw query runs on the workflow database route. Try-with-resources closes the data
        // set even when reading fails.
        try (DataSet ds = DB.queryDataSet(createAlgoKey(), DBRoute.workflow, sql,
            params)) {
            // The id is read from whatever name the first column has, so its alias in the SQL does
            // not matter.
            String idField = ds.getRowMeta().getFieldNames()[0];
            while (ds.hasNext()) {
                ids.add(ds.next().getLong(idField));
            }
        }
        List<T> result = new ArrayList<>(ids.size());
        // With no ids, the method returns an empty list and skips the second query.
        if (ids.isEmpty()) {
            return result;
        }
        Map<Long, T> byId = new java.util.HashMap<>();
        // All ids are loaded in one "in" query, using the default select fields and the command
        // cache.
        for (T entity : findByQueryFilters(new QFilter[] {new QFilter("id", "in", ids)})) {
            byId.put(entity.getId(), entity);
        }
        // This pass restores the SQL's row order and drops ids that no longer load. Example: SQL
        // ids 7, 3, 7 with both entities found give entities 7, 3, 7.
        for (Long id : ids) {
            T entity = byId.get(id);
            if (entity != null) {
                result.add(entity);
            }
        }
        return result;
    }

    /** Counts the rows matching the filters, by distinct values of the field when asked. */
    public long countByFilter(String field, QFilter[] filters, boolean distinct) {
        // Only the counted field is loaded, and the counting happens in memory.
        DynamicObject[] rows = BusinessDataServiceHelper.load(getEntityName(), field, filters, null, -1);
        if (!distinct) {
            return rows.length;
        }
        Set<Object> values = new HashSet<>();
        for (DynamicObject row : rows) {
            // Example: field values A, A, B count as 3 without distinct and as 2 with it. All null
            // values together count as one.
            values.add(row.get(field));
        }
        return values.size();
    }

    // insert, update, delete ////////////////////////////////////////////////

    @Override
    public void insert(T entity) {
        insert(entity, true);
    }

    @Override
    public void insert(T entity, boolean fireCreateEvent) {
        // An id is generated only when none is set, so a preassigned id is kept.
        if (entity.getId() == null) {
            entity.setId(ORM.create().genLongId(getEntityName()));
        }
        // One clock reading fills both dates, so a new entity gets equal creation and modification
        // times unless either was preset.
        Date now = getClock().getCurrentTime();
        if (entity.getCreateDate() == null) {
            entity.setCreateDate(now);
        }
        if (entity.getModifyDate() == null) {
            entity.setModifyDate(now);
        }
        getDbSqlSession().insert(entity);
        // The variable scope's pending variable instances are inserted only after the entity
        // itself.
        if (entity instanceof VariableScopeImpl) {
            ((VariableScopeImpl) entity).insertPendingVariableInstances();
        }
        // When requested and the dispatcher is enabled, ENTITY_CREATED is dispatched and then
        // ENTITY_INITIALIZED.
        if (fireCreateEvent && getEventDispatcher().isEnabled()) {
            getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED, entity));
            getEventDispatcher().dispatchEvent(
                ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_INITIALIZED, entity));
        }
    }

    @Override
    public T update(T entity) {
        return update(entity, true);
    }

    @Override
    public T update(T entity, boolean fireUpdateEvent) {
        // Unlike insert, the modification date is always overwritten with the current time.
        entity.setModifyDate(getClock().getCurrentTime());
        getDbSqlSession().update(entity);
        if (fireUpdateEvent && getEventDispatcher().isEnabled()) {
            getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_UPDATED, entity));
        }
        return entity;
    }

    @Override
    public void delete(Long id) {
        // The lookup goes through findById, so a null, 0 or unknown id does nothing, and an entity
        // already held by the command is the one deleted.
        T entity = findById(id);
        if (entity != null) {
            delete(entity);
        }
    }

    @Override
    public void delete(T entity) {
        delete(entity, true);
    }

    @Override
    public void delete(T entity, boolean fireDeleteEvent) {
        getDbSqlSession().delete(entity);
        if (fireDeleteEvent && getEventDispatcher().isEnabled()) {
            getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, entity));
        }
    }

    @Override
    public void deleteByFilters(QFilter[] filters) {
        // This goes straight to DeleteServiceHelper. It uses no session, fires no entity events,
        // and leaves entities held by the command untouched.
        DeleteServiceHelper.delete(getEntityName(), filters);
    }

    /** Inserts the entities one after the other. */
    public void batchInsert(List<T> entities) {
        // Each entity gets an id and dates as in insert, but no create events are fired.
        for (T entity : entities) {
            insert(entity, false);
        }
    }

    public void batchUpdate(List<T> entities) {
        // Each entity's modification date is updated, but no update events are fired.
        for (T entity : entities) {
            update(entity, false);
        }
    }

    @Override
    public void addBatchSQLInfo(BatchSQLInfo batchSQLInfo) {
        DbSqlSession session = getDbSqlSession();
        session.addBatchSQLInfo(batchSQLInfo);
        // A session with no command context is flushed at once. Inside a command, the batch is
        // left for the command's session.
        if (session.getCommandContext() == null) {
            session.flush();
        }
    }

    /** Turns a row of a raw query into a map keyed by its column names. */
    protected Map<String, Object> exportRowToMap(Row row, RowMeta rowMeta) {
        Map<String, Object> map = new java.util.HashMap<>();
        // One map entry is made per column, keyed by the column's name in the row metadata.
        for (String name : rowMeta.getFieldNames()) {
            map.put(name, row.get(name));
        }
        return map;
    }

    /** The key under which this manager's raw queries are traced. */
    protected String createAlgoKey() {
        // The key uses the runtime class's simple name, so queries show under the concrete
        // subclass.
        return WfUtils.createAlgoKey(getClass().getSimpleName());
    }

    private static Long toLong(Object pk) {
        // A numeric key becomes a long; any other value becomes null.
        return pk instanceof Number ? ((Number) pk).longValue() : null;
    }

    private String selectFieldsOf(EntityQueryBuilder<T> queryBuilder) {
        String fields = queryBuilder.getSelectFields();
        // A null field list becomes "", which makes the load read all fields.
        return fields == null ? "" : fields;
    }

    // context ///////////////////////////////////////////////////////////////

    public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        return processEngineConfiguration;
    }

    protected CommandContext getCommandContext() {
        return Context.getCommandContext();
    }

    /** The session of the current command; outside a command, a session of its own that writes at once. */
    protected DbSqlSession getDbSqlSession() {
        CommandContext commandContext = getCommandContext();
        // Outside a command, each call builds a fresh session, so nothing is shared between two
        // calls.
        return commandContext != null ? commandContext.getDbSqlSession() : new DbSqlSession(null);
    }

    protected ActivitiEventDispatcher getEventDispatcher() {
        return processEngineConfiguration.getEventDispatcher();
    }

    protected Clock getClock() {
        return processEngineConfiguration.getClock();
    }

    protected AsyncExecutor getAsyncExecutor() {
        return processEngineConfiguration.getAsyncExecutor();
    }

    protected HistoryManager getHistoryManager() {
        return processEngineConfiguration.getHistoryManager();
    }

    protected boolean isExecutionRelatedEntityCountEnabledGlobally() {
        // True only when the system property reads "true", in any case. An unset property gives
        // false.
        return Boolean.parseBoolean(System.getProperty(EXECUTION_COUNT_SETTING));
    }

    protected boolean isExecutionRelatedEntityCountEnabled(CountingExecutionEntity executionEntity) {
        // A null execution gives false.
        return executionEntity != null && executionEntity.isCountEnabled();
    }

    protected boolean isExecutionRelatedEntityCountEnabled(ExecutionEntity executionEntity) {
        // An execution that is not a CountingExecutionEntity, or is null, gives false.
        return executionEntity instanceof CountingExecutionEntity
            && isExecutionRelatedEntityCountEnabled((CountingExecutionEntity) executionEntity);
    }

    protected ExecutionEntityManager getExecutionEntityManager() {
        // Sibling managers are looked up from the configuration on every call rather than held in
        // fields.
        return processEngineConfiguration.getEntityManager(ExecutionEntityManager.class);
    }

    protected TaskEntityManager getTaskEntityManager() {
        return processEngineConfiguration.getEntityManager(TaskEntityManager.class);
    }

    protected IdentityLinkEntityManager getIdentityLinkEntityManager() {
        return processEngineConfiguration.getEntityManager(IdentityLinkEntityManager.class);
    }

    protected VariableInstanceEntityManager getVariableInstanceEntityManager() {
        return processEngineConfiguration.getEntityManager(VariableInstanceEntityManager.class);
    }

    protected CommentEntityManager getCommentEntityManager() {
        return processEngineConfiguration.getEntityManager(CommentEntityManager.class);
    }

    protected TaskHandleLogEntityManager getTaskHandleLogEntityManager() {
        return processEngineConfiguration.getEntityManager(TaskHandleLogEntityManager.class);
    }

    protected ResourceEntityManager getResourceEntityManager() {
        return processEngineConfiguration.getEntityManager(ResourceEntityManager.class);
    }

    protected RoleEntityManager getRoleEntityManager() {
        return processEngineConfiguration.getEntityManager(RoleEntityManager.class);
    }

    protected ProcessDefinitionEntityManager getProcessDefinitionEntityManager() {
        return processEngineConfiguration.getEntityManager(ProcessDefinitionEntityManager.class);
    }

    protected AuditPointInstanceEntityManager getAuditPointInstanceEntityManager() {
        return processEngineConfiguration.getEntityManager(AuditPointInstanceEntityManager.class);
    }

    protected CirculateRelationEntityManager getCirculateRelationEntityManager() {
        return processEngineConfiguration.getEntityManager(CirculateRelationEntityManager.class);
    }

    protected HistoricProcessInstanceEntityManager getHistoricProcessInstanceEntityManager() {
        return processEngineConfiguration.getEntityManager(HistoricProcessInstanceEntityManager.class);
    }

    protected HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
        return processEngineConfiguration.getEntityManager(HistoricTaskInstanceEntityManager.class);
    }

    protected HistoricActivityInstanceEntityManager getHistoricActivityInstanceEntityManager() {
        return processEngineConfiguration.getEntityManager(HistoricActivityInstanceEntityManager.class);
    }

    protected HistoricIdentityLinkEntityManager getHistoricIdentityLinkEntityManager() {
        return processEngineConfiguration.getEntityManager(HistoricIdentityLinkEntityManager.class);
    }

    protected HistoricVariableInstanceEntityManager getHistoricVariableInstanceEntityManager() {
        return processEngineConfiguration.getEntityManager(HistoricVariableInstanceEntityManager.class);
    }

    protected HistoricAttachmentEntityManager getHistoricAttachmentEntityManager() {
        return processEngineConfiguration.getEntityManager(HistoricAttachmentEntityManager.class);
    }

    protected HistoricProcCompactEntityManager getHistoricProcCompactEntityManager() {
        return processEngineConfiguration.getEntityManager(HistoricProcCompactEntityManager.class);
    }

    protected HistoricTrdDataSourceRecordEntityManager getHistoricTrdDataSourceRecordEntityManager() {
        return processEngineConfiguration.getEntityManager(HistoricTrdDataSourceRecordEntityManager.class);
    }
}
