package kd.bos.workflow.engine.impl.persistence.entity.history;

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
}
