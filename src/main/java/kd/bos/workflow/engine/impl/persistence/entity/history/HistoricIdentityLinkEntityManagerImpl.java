/*
 * Queries and deletes wf_hiparticipant rows through AbstractEntityManager. Each method builds
 * QFilter conditions on taskId, userId, type, parenttaskid or processInstanceId, and every
 * condition of a call must hold. Two methods post-process the rows in memory: one reorders
 * participants so a given user comes first, and the other drops links without a trust name.
 * Methods that accept selectFields and orderBy pass them to findByQueryFilters; the others call
 * its filter-only overload.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.WfUtils;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds HistoricIdentityLinkEntity records.
 */
public class HistoricIdentityLinkEntityManagerImpl extends AbstractEntityManager<HistoricIdentityLinkEntity> implements HistoricIdentityLinkEntityManager {

    public HistoricIdentityLinkEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricIdentityLinkEntity> getManagedEntityClass() {
        return HistoricIdentityLinkEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_hiparticipant";
    }

    @Override
    public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskId(Long taskId) {
        return findByQueryFilters(new QFilter[] {new QFilter("taskId", "=", taskId)});
    }

    @Override
    public void deleteHistoricIdentityLinksByTaskId(Long taskId) {
        // Removes every participant row of the task, whatever its type or user.
        deleteByFilters(new QFilter[] {new QFilter("taskId", "=", taskId)});
    }

    @Override
    public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskUserGroupAndType(Long taskId, Long userId,
        String type) {
        return findByQueryFilters(new QFilter[] {new QFilter("taskId", "=", taskId),
            new QFilter("userId", "=", userId), new QFilter("type", "=", type)});
    }

    @Override
    public List<HistoricIdentityLinkEntity> findParticipantsByParentTaskId(Long parentTaskId, Long userId) {
        // Loads only links whose type is the literal participant, even if other types share the
        // parent task.
        List<HistoricIdentityLinkEntity> links = findByQueryFilters(new QFilter[] {
            new QFilter("parenttaskid", "=", parentTaskId), new QFilter("type", "=", "participant")});
        // Sized to the query result because every link is kept and only the order changes.
        List<HistoricIdentityLinkEntity> result = new ArrayList<>(links.size());
        for (HistoricIdentityLinkEntity link : links) {
            // A null userId moves nothing, so the query order is kept. Matching links are each
            // inserted at index 0, which reverses them among themselves. Example: links A, B, C
            // for users 5, 7, 7 with userId 7 come out as C, B, A.
            if (userId != null && userId.equals(link.getUserId())) {
                result.add(0, link);
            } else {
                result.add(link);
            }
        }
        return result;
    }

    @Override
    public List<HistoricIdentityLinkEntity> findParticipantsByTaskId(Long taskId, String selectFields, String orderBy) {
        // selectFields and orderBy are handed to findByQueryFilters unchanged.
        return findByQueryFilters(new QFilter[] {new QFilter("taskId", "=", taskId),
            new QFilter("type", "=", "participant")}, selectFields, orderBy);
    }

    @Override
    public void deleteHistoricIdentityLinksByProcInstance(Long processInstanceId) {
        // Removes every participant row of the process instance, across all of its tasks.
        deleteByFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId)});
    }

    @Override
    public List<HistoricIdentityLinkEntity> findByProcInstIdAndTypeAndTrustNameNotNull(Long processInstanceId,
        String type, String selectFields) {
        List<HistoricIdentityLinkEntity> result = new ArrayList<>();
        // An empty selectFields means getSelectFields is used. Otherwise trustName is appended,
        // because the check below reads it and a caller's list may leave it out. Example:
        // "id,userId" becomes "id,userId,trustName".
        for (HistoricIdentityLinkEntity link : findByQueryFilters(new QFilter[] {
            new QFilter("processInstanceId", "=", processInstanceId), new QFilter("type", "=", type)},
            WfUtils.isEmpty(selectFields) ? getSelectFields() : selectFields + ",trustName", null)) {
            // The trustee name is tested here rather than in the query, so every row of the given
            // type is loaded first and the ones with an empty name are dropped.
            if (WfUtils.isNotEmpty(link.getTrustName())) {
                result.add(link);
            }
        }
        return result;
    }

    @Override
    public List<HistoricIdentityLinkEntity> findByProcInstIds(List<Long> processInstanceIds, String selectFields) {
        // One query covers all the given instances, and no order is requested because orderBy is
        // null.
        return findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "in", processInstanceIds)},
            selectFields, null);
    }

    @Override
    public List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskIdUserId(Long taskId, Long userId) {
        return findByQueryFilters(new QFilter[] {new QFilter("taskId", "=", taskId), new QFilter("userId", "=", userId)});
    }

    @Override
    public List<HistoricIdentityLinkEntity> findParticipantsByTaskIdAndUserId(Long taskId, Long userId, String type,
        String selectFields) {
        return findByQueryFilters(new QFilter[] {new QFilter("taskId", "=", taskId), new QFilter("userId", "=", userId),
            new QFilter("type", "=", type)}, selectFields, null);
    }
}
