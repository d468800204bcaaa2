/*
 * Reads and deletes the history rows of executed activities in the wf_hiactinst entity. Each
 * finder builds one or two QFilter conditions on ids such as process instance, task, execution,
 * element, activity or business key. It hands them, with a field list and an order, to the finders
 * of AbstractEntityManager. The single-row lookups not keyed by the row id sort by createDate
 * descending, so the newest match leads. Lists come oldest first, newest first or in the caller's
 * order, as each method sets. No state is kept here beyond what the base class holds from the
 * engine configuration.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import java.util.Set;
import java.util.ArrayList;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds HistoricActivityInstanceEntity records.
 */
public class HistoricActivityInstanceEntityManagerImpl extends AbstractEntityManager<HistoricActivityInstanceEntity> implements HistoricActivityInstanceEntityManager {

    public HistoricActivityInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricActivityInstanceEntity> getManagedEntityClass() {
        return HistoricActivityInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_hiactinst";
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByProcessInstanceId(Long processInstanceId) {
        // Passes null as the field list; the instance's activities come back oldest first by
        // createDate.
        return findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId)}, null,
            "createDate");
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByTargetId(Long processInstanceId, Long targetId) {
        // Both conditions must hold; rows whose targetElementId is targetId come newest first.
        return findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId),
            new QFilter("targetElementId", "=", targetId)}, null, "createDate desc");
    }

    @Override
    public HistoricActivityInstanceEntity findActivityByTaskId(Long taskId) {
        // A task can have several activity rows; the descending createDate order puts the newest
        // ahead, so that is the row taken.
        return findOneByCondition(new QFilter[] {new QFilter("taskId", "=", taskId)}, getSelectFields(),
            "createDate desc");
    }

    @Override
    public HistoricActivityInstanceEntity findActivityByYzjAuditParentTaskId(Long processInstanceId, Long parentTaskId) {
        // Same newest-first pick as findActivityByTaskId, but among the instance's rows carrying
        // this parentTaskId.
        return findOneByCondition(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId),
            new QFilter("parentTaskId", "=", parentTaskId)}, getSelectFields(), "createDate desc");
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByProInstIdAndJoinFlag(Long processInstanceId, String joinFlag,
        Long executionId) {
        // The instance and the join flag always filter, and the list is ordered oldest first.
        EntityQueryBuilder<HistoricActivityInstanceEntity> qb = createQueryBuilder()
            .addFilter("processInstanceId", processInstanceId).addFilter("joinFlag", joinFlag).orderBy("createDate");
        // executionId narrows the rows only when WfUtils.isNotEmpty accepts it; otherwise rows of
        // every execution with that join flag come back.
        if (WfUtils.isNotEmpty(executionId)) {
            qb.addFilter("executionId", executionId);
        }
        return findByQueryBuilder(qb);
    }

    @Override
    public HistoricActivityInstanceEntity findNodeLastActiveByProcInstIdAndActivityId(Long processInstanceId,
        String activityId) {
        // Of all visits of the activity in this instance, the newest is the one returned.
        return findOneByCondition(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId),
            new QFilter("activityId", "=", activityId)}, getSelectFields(), "createDate desc");
    }

    @Override
    public Long findActivityIdByTaskReverse(Long taskId) {
        // Only the id column is selected, so the entity found carries nothing else.
        HistoricActivityInstanceEntity activity = findOneByCondition(new QFilter[] {new QFilter("taskId", "=", taskId)},
            "id", "createDate desc");
        // With no row for the task the result is 0L rather than null, so callers test against 0.
        return activity == null ? 0L : activity.getId();
    }

    @Override
    public void deleteHistoricActivityInstancesByProcessInstanceId(Long processInstanceId) {
        // Removes every activity row of the instance with a single filtered delete;
        // deleteByProcessInstanceId issues the same filter.
        deleteByFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId)});
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByActivityId(Long processInstanceId, String activityId) {
        // Every visit of the activity in the instance, newest first, with the columns
        // getSelectFields names.
        return findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId),
            new QFilter("activityId", "=", activityId)}, getSelectFields(), "createDate desc");
    }

    @Override
    public HistoricActivityInstanceEntity findByActivityInstId(Long processInstanceId, Long activityInstanceId) {
        // The row id already makes the match unique, so no order is given; the instance id also
        // keeps a row of another instance from being returned.
        return findOneByCondition(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId),
            new QFilter("id", "=", activityInstanceId)}, getSelectFields(), null);
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByActivityType(Set<Long> processInstanceIds, String activityType,
        String selectFields, String orderBy) {
        // The in filter takes the whole id set at once; the field list and order are the caller's,
        // passed through unchanged.
        return findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "in", processInstanceIds),
            new QFilter("activityType", "=", activityType)}, selectFields, orderBy);
    }

    @Override
    public HistoricActivityInstanceEntity findByBusinessKeyAndActivityInstId(String businessKey, Long activityInstanceId) {
        // As findByActivityInstId, but the row must belong to the business key instead of the
        // instance.
        return findOneByCondition(new QFilter[] {new QFilter("businessKey", "=", businessKey),
            new QFilter("id", "=", activityInstanceId)}, getSelectFields(), null);
    }

    @Override
    public List<HistoricActivityInstanceEntity> findByBusinessKeysAndActType(Set<String> businessKeys,
        String activityType, String selectFields, String orderBy) {
        return findByQueryFilters(new QFilter[] {new QFilter("businessKey", "in", businessKeys),
            new QFilter("activityType", "=", activityType)}, selectFields, orderBy);
    }

    @Override
    public List<HistoricActivityInstanceEntity> findBySourceId(Long processInstanceId, Long sourceId) {
        // Rows that left sourceId, oldest first.
        return findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId),
            new QFilter("sourceElementId", "=", sourceId)}, getSelectFields(), "createDate");
    }

    @Override
    public HistoricActivityInstanceEntity findLatestActivityByExecution(AgentExecution execution) {
        // execution must not be null, since its id is read before the query runs; the newest row
        // of that execution is returned.
        return findOneByCondition(new QFilter[] {new QFilter("executionId", "=", execution.getId())},
            getSelectFields(), "createDate desc");
    }

    @Override
    public Long getProcInstIdFromHistoricActivityByBusinessKey(String entityNumber, String businessKey) {
        // Only id and processInstanceId are read; of the rows for this entity number and business
        // key, the newest decides the instance.
        HistoricActivityInstanceEntity activity = findOneByCondition(new QFilter[] {
            new QFilter("entityNumber", "=", entityNumber), new QFilter("businessKey", "=", businessKey)},
            "id,processInstanceId", "createDate desc");
        // No match gives null, unlike findActivityIdByTaskReverse, which gives 0L.
        return activity == null ? null : activity.getProcessInstanceId();
    }

    @Override
    public void deleteByProcessInstanceId(Long processInstanceId) {
        deleteByFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId)});
    }
}
