/*
 * Stores and looks up wf_ruletaskrelation rows, each linking a task, rule, rule type, mark id and
 * user, using AbstractEntityManager's session, query builders and cached matchers. Inserts first
 * check whether a row with the same five key values exists, fill missing subject and process
 * instance id from the task, and then may dispatch ENTITY_CREATED. Filter-based deletes load the
 * matching rows and delete each through the session. They then send one ENTITY_DELETED event for
 * the rows that were not already deleted, carrying tasks, historic tasks and each task's
 * still-displayed participants as reference data. Single-entity deletes send no event when the
 * entity is already flagged deleted.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.RuleTaskRelationsByFieldTypeMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.RuleTaskRelationsByTaskIdAndTypeMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;

public class RuleTaskRelationEntityManagerImpl extends AbstractEntityManager<RuleTaskRelationEntity> implements RuleTaskRelationEntityManager {

    /**
     * Matcher passed to getList for the task id, rule type and user id list lookup.
     */
    protected CachedEntityMatcher<RuleTaskRelationEntity> cachedEntityMatcher = new RuleTaskRelationsByTaskIdAndTypeMatcher();
    /**
     * Matcher passed to getList for the five-field lookup that insert uses as its duplicate check.
     */
    protected CachedEntityMatcher<RuleTaskRelationEntity> insertCachedEntityMatcher = new RuleTaskRelationsByFieldTypeMatcher();


    public RuleTaskRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends RuleTaskRelationEntity> getManagedEntityClass() {
        return RuleTaskRelationEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return "taskid,ruleid,ruletype,markid,userid,priority,currentsubject,processinstanceid";
    }

    @Override
    public String getEntityName() {
        return "wf_ruletaskrelation";
    }

    @Override
    public RuleTaskRelationEntity getRelationEntityByTaskIdAndType(Long taskId, String type, Long userId) {
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        List<RuleTaskRelationEntity> entitys = this.getRelationEntitysByTaskIdAndType(taskId, type, userIds);
        if (entitys != null && entitys.size() > 0) {
            return entitys.get(0);
        }
        return null;
    }

    @Override
    public List<RuleTaskRelationEntity> getRelationEntitysByTaskIdAndType(Long taskId, String type, List<Long> userIds) {
        EntityQueryBuilder<RuleTaskRelationEntity> eb = this.createQueryBuilder().addFilter("taskid", "=", taskId)
            .addFilter("ruletype", "=", type).addFilter("userid", "in", userIds);
        // The map holds the same criteria as the query filters, keyed by field name, so the cached
        // matcher can compare entities against them.
        Map<String, Object> map = new HashMap<>();
        map.put("taskid", taskId);
        map.put("ruletype", type);
        map.put("userid", userIds);
        return this.getList(eb, cachedEntityMatcher, map, true);
    }

    @Override
    public List<RuleTaskRelationEntity> getRelationEntityByParams(String type, Long taskId, Long markid, Long userid, Long ruleid) {
        EntityQueryBuilder<RuleTaskRelationEntity> eb = this.createQueryBuilder().addFilter("taskid", "=", taskId)
            .addFilter("userid", "=", userid).addFilter("ruleid", "=", ruleid).addFilter("ruletype", "=", type).addFilter("markid", "=", markid);
        // Same pattern as above with all five key fields; a null argument is still put into the
        // map and the filters.
        Map<String, Object> map = new HashMap<>();
        map.put("taskid", taskId);
        map.put("ruletype", type);
        map.put("markid", markid);
        map.put("userid", userid);
        map.put("ruleid", ruleid);
        return this.getList(eb, insertCachedEntityMatcher, map, true);
    }

    @Override
    public void insert(RuleTaskRelationEntity entity, boolean fireCreateEvent) {
        getDbSqlSession().insert(entity);
        ActivitiEventDispatcher eventDispatcher = getEventDispatcher();
        // The event needs both the caller's flag and an enabled dispatcher; the row is inserted
        // either way.
        if (fireCreateEvent && eventDispatcher.isEnabled()) {
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_CREATED, entity));
        }
    }

    @Override
    public void insert(RuleTaskRelationEntity entity) {
        // Duplicate check on rule type, task, mark, user and rule: if any row matches all five,
        // the call returns without inserting or firing an event.
        List<RuleTaskRelationEntity> entitys = getRelationEntityByParams(entity.getRuletype(), entity.getTaskid(), entity.getMarkid(), entity.getUserid(), entity.getRuleid());
        // 过滤掉已经存在的记录
        if (entitys != null && !entitys.isEmpty()) {
            return;
        }
        // Only empty fields are filled from the task, so values the caller set are kept; if the
        // task is not found both stay as they were.
        if (WfUtils.isNotEmpty(entity.getTaskid())) {
            TaskEntity task = getTaskEntityManager().findById(entity.getTaskid());
            if (task != null && WfUtils.isEmpty(entity.getCurrentSubject())) {
                entity.setCurrentSubject(task.getSubject());
            }
            if (task != null && WfUtils.isEmpty(entity.getProcinstId())) {
                entity.setProcinstId(task.getProcessInstanceId());
            }
        }
        // Inserts through this path always request the ENTITY_CREATED event.
        insert(entity, true);
    }

    @Override
    public void delete(Long id) {
        // Unknown ids are ignored rather than raising an error.
        RuleTaskRelationEntity entity = findById(id);
        if (entity != null) {
            delete(entity);
        }
    }

    @Override
    public void delete(RuleTaskRelationEntity entity) {
        delete(entity, true);
    }

    @Override
    public void delete(RuleTaskRelationEntity entity, boolean fireDeleteEvent) {
        if (entity == null) {
            return;
        }
        //避免重复删除导致的多次触发ENTITY_DELETED事件，假如已经是DELETED状态，则二次删除只需要执行操作即可，不需要触发事件
        boolean isTwiceDelete = entity.isDeleted();
        getDbSqlSession().delete(entity);
        ActivitiEventDispatcher eventDispatcher = getEventDispatcher();
        if (fireDeleteEvent && getEventDispatcher().isEnabled() && !isTwiceDelete) {
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, entity));
        }
    }

    @Override
    public void deleteByFilters(QFilter[] qFilters) {
        // Goes through innerDelete, so the whole batch yields at most one ENTITY_DELETED event.
        innerDelete(qFilters);
    }

    @Override
    public void deleteEntitiesByTaskIdAndType(Long taskId, String type) {
        QFilter[] qFilters = new QFilter[]{
            new QFilter("taskid", "=", taskId),
            new QFilter("ruletype", "=", type)
        };
        innerDelete(qFilters);
    }

    @Override
    public void deleteEntitiesByTaskIdAndUid(Long taskId, List<Long> uids) {
        QFilter[] qFilters = new QFilter[]{
            new QFilter("taskid", "=", taskId),
            new QFilter("userid", "in", uids)
        };
        innerDelete(qFilters);
    }

    @Override
    public void deleteEntitiesByTaskIdAndTypeAndUserId(Long taskId, String type, String userId) {
        // Long.valueOf throws NumberFormatException for a null or non-numeric userId, before any
        // row is loaded or deleted.
        QFilter[] qFilters = new QFilter[]{
            new QFilter("taskid", "=", taskId),
            new QFilter("ruletype", "=", type),
            new QFilter("userid", "=", Long.valueOf(userId))
        };
        innerDelete(qFilters);
    }

    @Override
    public void deleteEntitiesByTaskIdAndUserId(Long taskId, String userId) {
        // Same parsing rule for userId as the previous method.
        QFilter[] qFilters = new QFilter[]{
            new QFilter("taskid", "=", taskId),
            new QFilter("userid", "=", Long.valueOf(userId))
        };
        innerDelete(qFilters);
    }


    /**
     * Loads every row matching the filters, deletes each one, and builds one ENTITY_DELETED event
     * with reference data for listeners; nothing happens when no row matches.
     */
    private void innerDelete(QFilter[] qFilters) {
        List<RuleTaskRelationEntity> ruleTaskRelationEntities = findByQueryFilters(qFilters);
        if (ruleTaskRelationEntities == null || ruleTaskRelationEntities.isEmpty()) {
            return;
        }
        ActivitiEventDispatcher eventDispatcher = getEventDispatcher();
        List<RuleTaskRelationEntity> toFireDeleteEvent = null;
        if (getEventDispatcher().isEnabled()) {
            // This runs before the delete loop, so it sees each row's deleted flag as it was on
            // entry; rows deleted earlier are deleted again but get no second event.
            toFireDeleteEvent = ruleTaskRelationEntities.stream().filter(r -> !r.isDeleted()).collect(Collectors.toList());
        }
        for (RuleTaskRelationEntity ruleTaskRelationEntity : ruleTaskRelationEntities) {
            getDbSqlSession().delete(ruleTaskRelationEntity);
        }
        if (null != toFireDeleteEvent && !toFireDeleteEvent.isEmpty()) {
            // 获取所删除记录对应的任务实体和历史任务实体，传入事件监听器
            Map<String, Object> referenceData = new HashMap<>();
            // Duplicate ids are removed, e.g. rows (task 1, user 7), (task 1, user 8), (task 2,
            // user 7) give taskIds [1, 2] and, further down, userIds [7, 8].
            List<Long> taskIds = toFireDeleteEvent.stream().map(r -> r.getTaskid()).distinct().collect(Collectors.toList());
            // "tasks" maps task id to TaskEntity and is left out of referenceData when no task is
            // found.
            List<TaskEntity> taskEntities = this.getProcessEngineConfiguration().getTaskEntityManager().findByTaskIds(taskIds);
            if (taskEntities != null && !taskEntities.isEmpty()) {
                Map<Long, TaskEntity> taskEntityMap = new LinkedHashMap<>(taskEntities.size());
                taskEntities.forEach(t -> {
                    TaskEntity entity = taskEntityMap.put(t.getId(), t);
                });
                referenceData.put("tasks", taskEntityMap);
            }

            HistoricTaskInstanceEntityManager historicTaskInstanceEntityManager = this.getProcessEngineConfiguration().getHistoricTaskInstanceEntityManager();
            // Historic tasks are queried with the same task ids as their own ids; "hitasks" is
            // left out when none are found.
            EntityQueryBuilder<HistoricTaskInstanceEntity> entityQueryBuilder = historicTaskInstanceEntityManager.createQueryBuilder()
                .addFilter("id", "in", taskIds);
            List<HistoricTaskInstanceEntity> historicTaskInstanceEntities = historicTaskInstanceEntityManager.findByQueryBuilder(entityQueryBuilder);
            if (WfUtils.isNotEmptyForCollection(historicTaskInstanceEntities)) {
                Map<Long, HistoricTaskInstanceEntity> hiTaskEntityMap = new LinkedHashMap<>(historicTaskInstanceEntities.size());
                historicTaskInstanceEntities.forEach(t -> {
                    HistoricTaskInstanceEntity entity = hiTaskEntityMap.put(t.getId(), t);
                });
                referenceData.put("hitasks", hiTaskEntityMap);
            }

            // 获取任务与仍在参与人表中的处理人的对应关系，传入事件监听器
            List<Long> userIds = toFireDeleteEvent.stream().map(r -> r.getUserid()).distinct().collect(Collectors.toList());
            // Unlike the two maps above, "taskToParticipant" is always added, possibly as an empty
            // map.
            Map<Long, List<Long>> taskToParticipant = getTaskToParticipantMap(taskIds, userIds);
            referenceData.put("taskToParticipant", taskToParticipant);
            // One event carries all not-yet-deleted rows as an array plus the shared reference
            // data.
            eventDispatcher.dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.ENTITY_DELETED, toFireDeleteEvent.toArray(), referenceData));
        }
    }

    /**
     * Returns task id to the subset of the given user ids that still have a participant row with
     * FISDISPLAY '1' and fcompositetaskid 0; empty input on either side returns an immutable empty
     * map without querying.
     */
    private Map<Long, List<Long>> getTaskToParticipantMap(List<Long> taskIds, List<Long> userIds) {
        if (taskIds == null || taskIds.isEmpty() || userIds == null || userIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, List<Long>> result = new HashMap<>(taskIds.size());
        //@formatter:off
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ftaskid,fuserid FROM t_wf_participant  ");
        sb.append("where FISDISPLAY = '1' and fcompositetaskid = 0 and ftaskid IN %s and fuserid IN %s");
        //@formatter:on
        String taskIdInClaude = WfUtils.formatInQueryParam(Arrays.asList(taskIds.toArray()), taskIds.size(), false).get(0);
        String userIdInClaude = WfUtils.formatInQueryParam(Arrays.asList(userIds.toArray()), userIds.size(), false).get(0);
        // try-with-resources closes the DataSet when reading ends or fails.
        try (DataSet ds = DB.queryDataSet("wf.engine.RuleTaskRelationEntityManagerImpl", DBRoute.workflow, String.format(sb.toString(), taskIdInClaude, userIdInClaude), new Object[0])) {
            if (null != ds) {
                Long taskId = null;
                Long userId = null;
                while (ds.hasNext()) {
                    Row row = ds.next();
                    taskId = row.getLong("ftaskid");
                    // Rows with a null or non-positive task id are skipped entirely.
                    if (taskId == null || taskId <= 0) {
                        continue;
                    }
                    // A task gets an entry as soon as it has a valid row, before the user id is
                    // checked, so a row (5, null) alone yields {5: []}.
                    if (!result.containsKey(taskId)) {
                        result.put(taskId, new ArrayList<>(10));
                    }
                    userId = row.getLong("fuserid");
                    // Null or non-positive user ids are dropped, but the task's entry created
                    // above remains.
                    if (userId == null || userId <= 0) {
                        continue;
                    }
                    result.get(taskId).add(userId);
                }
            }
        }
        return result;
    }


}
