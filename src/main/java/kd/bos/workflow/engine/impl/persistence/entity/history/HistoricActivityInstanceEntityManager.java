package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds HistoricActivityInstanceEntity records.
 */
public interface HistoricActivityInstanceEntityManager extends EntityManager<HistoricActivityInstanceEntity> {

    List<HistoricActivityInstanceEntity> findByProcessInstanceId(Long processInstanceId);

    /** The activities of the process instance that lead to the target activity instance. */
    List<HistoricActivityInstanceEntity> findByTargetId(Long processInstanceId, Long targetId);

    HistoricActivityInstanceEntity findActivityByTaskId(Long taskId);

    HistoricActivityInstanceEntity findActivityByYzjAuditParentTaskId(Long processInstanceId, Long parentTaskId);

    List<HistoricActivityInstanceEntity> findByProInstIdAndJoinFlag(Long processInstanceId, String joinFlag, Long executionId);

    HistoricActivityInstanceEntity findNodeLastActiveByProcInstIdAndActivityId(Long processInstanceId, String activityId);

    /** The activity id of the task's latest activity instance. */
    String findActivityIdByTaskReverse(Long taskId);
}
