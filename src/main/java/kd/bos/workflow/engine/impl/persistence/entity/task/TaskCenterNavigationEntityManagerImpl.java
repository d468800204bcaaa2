/*
 * Manages per-user task center navigation entries (wf_tasknavigation), each optionally linked to a
 * TaskCenterRuleEntity through taskcenterruleid. Reads attach the linked rule entity. Insert and
 * update keep the rule row in step with the navigation row. Delete removes the linked rule and the
 * rule-task relations tied to the navigation before removing the navigation itself.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class TaskCenterNavigationEntityManagerImpl extends AbstractEntityManager<TaskCenterNavigationEntity> implements TaskCenterNavigationEntityManager {

    public TaskCenterNavigationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskCenterNavigationEntity> getManagedEntityClass() {
        return TaskCenterNavigationEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return "number,name,userid,parentid,taskcenterruleid,activitstate,createDate,modifyDate";
    }

    @Override
    public String getEntityName() {
        return "wf_tasknavigation";
    }

    /**
     * Loads the navigation, then loads and attaches its rule with a second lookup when a rule id
     * is set; a missing rule leaves whatever findById returned for it.
     */
    @Override
    public TaskCenterNavigationEntity findById(Long entityId) {
        TaskCenterNavigationEntity entity = super.findById(entityId);
        if (entity == null) {
            return null;
        }
        Long taskCenterRuleId = entity.getTaskcenterruleid();
        if (WfUtils.isNotEmpty(taskCenterRuleId)) {
            TaskCenterRuleEntity ruleEntity = processEngineConfiguration.getTaskCenterRuleEntityManager().findById(taskCenterRuleId);
            entity.setTaskCenterRuleEntity(ruleEntity);
        }
        return entity;
    }

    @Override
    public void insert(TaskCenterNavigationEntity entity) {
        TaskCenterRuleEntity taskCenterRule = entity.getTaskCenterRuleEntity();
        // The navigation is inserted before its id is read for the folderId parameter below.
        super.insert(entity);
        if (taskCenterRule != null) {
            processEngineConfiguration.getTaskCenterRuleEntityManager().insert(taskCenterRule);
            List<TaskCenterOperationMetaEntity> operationMetas = taskCenterRule.getOperationMetas();
            // For navigation id 1001 this gives {"folderId":"1001"}; getOperationMetas must return
            // a non-empty list or get(0) throws.
            String operateparams = "{\"folderId\":\"" + entity.getId() + "\"}";
            operationMetas.get(0).setOperateparams(operateparams);
            taskCenterRule.setOperationMetas(operationMetas);
            // The rule id is stored on the navigation only after the rule has been inserted and
            // given its id.
            entity.setTaskcenterruleid(taskCenterRule.getId());
        }
    }

    @Override
    public TaskCenterNavigationEntity update(TaskCenterNavigationEntity entity) {
        //当前导航的规则id
        Long taskCenterRuleId = entity.getTaskcenterruleid();
        TaskCenterRuleEntityManager manager = processEngineConfiguration.getTaskCenterRuleEntityManager();
        //即将更新的导航规则
        TaskCenterRuleEntity taskCenterRule = entity.getTaskCenterRuleEntity();
        //如果导航规则id为空，且即将更新的导航规则不为空，则新增导航规则
        if (WfUtils.isEmpty(taskCenterRuleId) && taskCenterRule != null) {
            manager.insert(taskCenterRule);
            entity.setTaskcenterruleid(taskCenterRule.getId());
        }
        //如果导航规则id不为空，则分为更新和删除
        if (WfUtils.isNotEmpty(taskCenterRuleId)) {
            //如果即将更新的导航规则不为空，则直接更新
            if (taskCenterRule != null) {
                manager.update(taskCenterRule, true);
            }
            //如果即将更新的导航规则为空，则删除原来的导航规则
            else {
                manager.delete(taskCenterRuleId);
                entity.setTaskcenterruleid(null);
            }
        }
        // Rule changes are made before the navigation itself is updated, so the stored
        // taskcenterruleid reflects the outcome above.
        return super.update(entity);
    }

    @Override
    public void delete(Long id) {
        // Uses the overriding findById, which also loads the linked rule.
        TaskCenterNavigationEntity entity = findById(id);
        if (entity == null) {
            return;
        }
        Long taskCenterRuleId = entity.getTaskcenterruleid();
        if (WfUtils.isNotEmpty(taskCenterRuleId)) {
            processEngineConfiguration.getTaskCenterRuleEntityManager().delete(taskCenterRuleId);
        }
        // Relations are removed where ruleid equals this navigation's id, through deleteByFilters,
        // which sends the batched ENTITY_DELETED event.
        QFilter filter = new QFilter("ruleid", "=", id);
        processEngineConfiguration.getRuleTaskRelationEntityManager().deleteByFilters(new QFilter[]{filter});
        super.delete(id);
    }

    @Override
    public List<TaskCenterNavigationEntity> getNavigationByUserid(long userId) {
        EntityQueryBuilder<TaskCenterNavigationEntity> eb = this.createQueryBuilder().addFilter("userid", "=", Long.valueOf(userId));
        List<TaskCenterNavigationEntity> entitys = this.findByQueryBuilder(eb);

        // Loads all rules for the user's navigations in one "id in" query instead of one lookup
        // per navigation.
        Set<Long> ruleIds = entitys.stream().map(n -> n.getTaskcenterruleid()).collect(Collectors.toSet());
        QFilter ruleIdsFilter = new QFilter("id", "in", ruleIds);
        Map<Long, TaskCenterRuleEntity> rulesMap = null;
        List<TaskCenterRuleEntity> rulesEntities = this.processEngineConfiguration.getTaskCenterRuleEntityManager().findByQueryFilters(new QFilter[]{ruleIdsFilter});
        if (rulesEntities != null && !rulesEntities.isEmpty()) {
            rulesMap = new LinkedHashMap<>(rulesEntities.size());
            Map<Long, TaskCenterRuleEntity> finalRulesMap = rulesMap;
            rulesEntities.stream().forEach(rule -> {
                TaskCenterRuleEntity entity = finalRulesMap.put(rule.getId(), rule);
            });
        } else {
            rulesMap = new LinkedHashMap<>(0);
        }
        for (TaskCenterNavigationEntity entity : entitys) {
            Long taskCenterRuleId = entity.getTaskcenterruleid();
            // Navigations with a null or non-positive rule id are left without a rule; an id with
            // no loaded rule sets null.
            if (taskCenterRuleId != null && taskCenterRuleId > 0) {
                entity.setTaskCenterRuleEntity(rulesMap.get(taskCenterRuleId));
            }
        }
        return entitys;
    }


}
