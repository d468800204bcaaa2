package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import java.util.Set;
import java.util.ArrayList;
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

    /** Activity instances of the join flag, on the given execution; an empty id (null or 0) takes every execution. */
    List<HistoricActivityInstanceEntity> findByProInstIdAndJoinFlag(Long processInstanceId, String joinFlag, Long executionId);

    HistoricActivityInstanceEntity findNodeLastActiveByProcInstIdAndActivityId(Long processInstanceId, String activityId);

    /** The id of the task's latest activity instance. */
    Long findActivityIdByTaskReverse(Long taskId);

    void deleteHistoricActivityInstancesByProcessInstanceId(Long processInstanceId);

    List<HistoricActivityInstanceEntity> findByActivityId(Long processInstanceId, String activityId);

    HistoricActivityInstanceEntity findByActivityInstId(Long processInstanceId, Long activityInstanceId);

    List<HistoricActivityInstanceEntity> findByActivityType(Set<Long> processInstanceIds, String activityType,
        String selectFields, String orderBy);

    HistoricActivityInstanceEntity findByBusinessKeyAndActivityInstId(String businessKey, Long activityInstanceId);

    List<HistoricActivityInstanceEntity> findByBusinessKeysAndActType(Set<String> businessKeys, String activityType,
        String selectFields, String orderBy);

    /** The activities that the activity instance leads on to. */
    List<HistoricActivityInstanceEntity> findBySourceId(Long processInstanceId, Long sourceId);

    HistoricActivityInstanceEntity findLatestActivityByExecution(AgentExecution execution);

    /** The process instance of the newest activity of the bill. */
    Long getProcInstIdFromHistoricActivityByBusinessKey(String entityNumber, String businessKey);

    void deleteByProcessInstanceId(Long processInstanceId);
}
