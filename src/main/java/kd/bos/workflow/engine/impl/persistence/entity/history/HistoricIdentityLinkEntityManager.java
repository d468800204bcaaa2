package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.WfUtils;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds HistoricIdentityLinkEntity records.
 */
public interface HistoricIdentityLinkEntityManager extends EntityManager<HistoricIdentityLinkEntity> {

    List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskId(Long taskId);

    void deleteHistoricIdentityLinksByTaskId(Long taskId);

    List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskUserGroupAndType(Long taskId, Long userId, String type);

    /** The participants of the sub-tasks of the task, the given user first. */
    List<HistoricIdentityLinkEntity> findParticipantsByParentTaskId(Long parentTaskId, Long userId);

    List<HistoricIdentityLinkEntity> findParticipantsByTaskId(Long taskId, String selectFields, String orderBy);

    void deleteHistoricIdentityLinksByProcInstance(Long processInstanceId);

    /** The links of the given type of the process instance that were delegated (carry a trustee name). */
    List<HistoricIdentityLinkEntity> findByProcInstIdAndTypeAndTrustNameNotNull(Long processInstanceId, String type,
        String selectFields);

    List<HistoricIdentityLinkEntity> findByProcInstIds(List<Long> processInstanceIds, String selectFields);

    List<HistoricIdentityLinkEntity> findHistoricIdentityLinksByTaskIdUserId(Long taskId, Long userId);

    List<HistoricIdentityLinkEntity> findParticipantsByTaskIdAndUserId(Long taskId, Long userId, String type,
        String selectFields);
}
