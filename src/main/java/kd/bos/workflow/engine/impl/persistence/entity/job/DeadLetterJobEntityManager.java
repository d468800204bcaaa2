/*
 * Finds dead-letter jobs by execution or process instance, checks whether a process instance has
 * running ones, and inserts or creates them. insert lets the caller choose whether the create
 * event fires. create builds a new job for a record type named by the caller.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds DeadLetterJobEntity records.
 */
public interface DeadLetterJobEntityManager extends EntityManager<DeadLetterJobEntity> {

    List<DeadLetterJobEntity> findJobsByExecutionId(Long executionId);

    List<DeadLetterJobEntity> findJobsByProcessInstanceId(Long processInstanceId);

    void insert(DeadLetterJobEntity jobEntity, boolean fireCreateEvent);

    boolean existRunningDeadLetterJob(Long processInstanceId);

    List<DeadLetterJobEntity> findRunningJobsByProcessInstanceId(Long processInstanceId);

    /**
     * The caller names the record type, unlike the no-argument create inherited from
     * EntityManager.
     */
    DeadLetterJobEntity create(String dynObjTypeName);
}
