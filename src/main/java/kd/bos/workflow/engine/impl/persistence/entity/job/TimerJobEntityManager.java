/*
 * Declares the storage operations for timer jobs, adding only a lookup of the timer jobs of one
 * process instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds TimerJobEntity records.
 */
public interface TimerJobEntityManager extends EntityManager<TimerJobEntity> {

    List<TimerJobEntity> findJobsByProcessInstanceId(Long processInstanceId);
}
