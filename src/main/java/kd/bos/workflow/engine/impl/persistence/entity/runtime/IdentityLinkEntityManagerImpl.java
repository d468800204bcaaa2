/*
 * Persists wf_participant rows. When history is enabled, an insert also writes a historic copy
 * with the same property values. Both insert and update clear the entity's change records once
 * they are done, so each update reports only what changed since the last save. The finders select
 * by task, parent task, process instance, definition, user, owner and type. involveUser returns an
 * existing instance-level link rather than adding a duplicate. Deletion can also remove the
 * historic copy with the same id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import java.util.Map;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.WfUtils;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds IdentityLinkEntity records.
 */
public class IdentityLinkEntityManagerImpl extends AbstractEntityManager<IdentityLinkEntity> implements IdentityLinkEntityManager {

    public IdentityLinkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends IdentityLinkEntity> getManagedEntityClass() {
        return IdentityLinkEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_participant";
    }

    @Override
    public String getSelectFields() {
        // The one-argument findIdentityLinksByTaskId loads with this list, which leaves out
        // task-copied values such as name and businessKey.
        return "id,taskId,userId,userName,userNameFormatter,type,ownerId,delegateId,compositeTaskId,parenttaskid,"
            + "processInstanceId,processDefId,display,priority,isPublic,endType,currentSubject,transferOpinion,"
            + "trustName,trustNameFormat,readTime,createDate,modifyDate";
    }

    /**
     * The historic participant (wf_hiparticipant) is written with the runtime one, under the same id.
     */
    @Override
    public void insert(IdentityLinkEntity entity, boolean fireCreateEvent) {
        // The runtime row is stored first, so the copy below reads the source's saved values, its
        // id included.
        super.insert(entity, fireCreateEvent);
        if (getHistoryManager().isHistoryEnabled()) {
            HistoricIdentityLinkEntityManager historicManager = getHistoricIdentityLinkEntityManager();
            HistoricIdentityLinkEntity historic = historicManager.create();
            DynamicObject source = entity.getDynamicObject();
            DynamicObject target = historic.getDynamicObject();
            // Walks the historic type's properties and copies each non-collection one the runtime
            // type also has. Properties only the historic type has keep their defaults, and entry
            // collections are not copied.
            for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
                String name = property.getName();
                if (!(property instanceof ICollectionProperty) && source.getDataEntityType().getProperties().containsKey(name)) {
                    target.set(name, source.get(name));
                }
            }
            // The historic row is inserted with false for the create event.
            historicManager.insert(historic, false);
        }
        // the values set while the participant was made are no change of it
        entity.getAttributesModifyRecords().clear();
    }

    /**
     * The change records are told to the counts by the update's event, then cleared, so the next
     * update of the same participant starts from this saved state (as a task's update does).
     */
    @Override
    public IdentityLinkEntity update(IdentityLinkEntity entity, boolean fireUpdateEvent) {
        super.update(entity, fireUpdateEvent);
        entity.getAttributesModifyRecords().clear();
        return entity;
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId) {
        return findIdentityLinksByTaskId(taskId, getSelectFields());
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByTaskId(Long taskId, String selectFields) {
        return findByQueryFilters(new QFilter[] {new QFilter("taskId", "=", taskId)}, selectFields, null);
    }

    @Override
    public IdentityLinkEntity involveUser(ExecutionEntity processInstance, Long userId, String type) {
        // Instance-level links only: taskId 0, matched on process instance, user and type.
        QFilter[] filters = {new QFilter("processInstanceId", "=", processInstance.getProcessInstanceId()),
            new QFilter("taskId", "=", 0L), new QFilter("userId", "=", userId), new QFilter("type", "=", type)};
        List<IdentityLinkEntity> existing = findByQueryFilters(filters);
        if (!existing.isEmpty()) {
            // An existing match is returned as it is, so repeated calls with the same user and
            // type add no second row.
            return existing.get(0);
        }
        IdentityLinkEntity link = create();
        link.setProcessInstanceId(processInstance.getProcessInstanceId());
        link.setProcessDefId(processInstance.getProcessDefinitionId());
        link.setUserId(userId);
        link.setType(type);
        // The user's name is looked up once, when the link is created.
        link.setUserName(WfUtils.findUserName(userId));
        insert(link);
        return link;
    }

    @Override
    public void deleteIdentityLinksByTask(TaskEntity task) {
        for (IdentityLinkEntity link : task.getIdentityLinks()) {
            // Links already marked deleted are skipped, so each link is deleted only once.
            if (!link.isDeleted()) {
                delete(link);
            }
        }
    }

    @Override
    public void deleteIdentityLink(IdentityLinkEntity identityLink, boolean cascadeHistory) {
        delete(identityLink);
        if (cascadeHistory) {
            // Works because insert wrote the historic row under the runtime id.
            getHistoricIdentityLinkEntityManager().deleteByFilters(new QFilter[] {new QFilter("id", "=", identityLink.getId())});
        }
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByParentTaskId(Long parentTaskId, Long processInstanceId, String type) {
        EntityQueryBuilder<IdentityLinkEntity> qb = createQueryBuilder().addFilter("parenttaskid", parentTaskId)
            .addFilter("processInstanceId", processInstanceId);
        // With a blank type, no type filter is added and links of every type match.
        if (WfUtils.isNotEmpty(type) && !type.trim().isEmpty()) {
            qb.addFilter("type", type);
        }
        return findByQueryBuilder(qb);
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByProcessDefinitionId(Long processDefinitionId) {
        return findByQueryFilters(new QFilter[] {new QFilter("processDefId", "=", processDefinitionId),
            new QFilter("taskId", "=", 0L)});
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinkByTaskUserAndType(Long taskId, Long userId, String type) {
        return findByQueryBuilder(createQueryBuilder().addFilter("taskId", taskId).addFilter("userId", userId)
            .addFilter("type", type));
    }

    @Override
    public List<IdentityLinkEntity> findDelegateIdentityLinkByTaskOwnerAndType(Long taskId, Long ownerId, String type) {
        // The owner's own row is excluded, so only links delegated to others match.
        return findByQueryBuilder(createQueryBuilder().addFilter("taskId", taskId).addFilter("ownerId", ownerId)
            .addFilter("type", type).addFilter("userId", "!=", ownerId));
    }

    @Override
    public void deleteIdentityLinksByProcessInstanceId(Long processInstanceId) {
        deleteByFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId)});
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinkByTaskIdAndType(Long taskId, String type) {
        return findByQueryFilters(new QFilter[] {new QFilter("taskId", "=", taskId), new QFilter("type", "=", type)});
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByFilters(QFilter[] filters, Map<String, Object> params,
        boolean useCache) {
        // getList takes the matcher, which compares cached entities' properties with the params
        // map.
        return getList(createQueryBuilder().addFilters(filters),
            (entity, param) -> CachedEntityMatcher.propertiesMatch(entity, (Map<?, ?>) param), params, useCache);
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByTaskIds(Long[] taskIds) {
        return findByQueryFilters(new QFilter[] {new QFilter("taskId", "in", taskIds)});
    }

    @Override
    public List<IdentityLinkEntity> findIdentityLinksByParentTaskId(Long parentTaskId) {
        return findByQueryFilters(new QFilter[] {new QFilter("parenttaskid", "=", parentTaskId)});
    }
}
