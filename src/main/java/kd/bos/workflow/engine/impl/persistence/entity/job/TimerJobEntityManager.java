package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds TimerJobEntity records.
 */
public interface TimerJobEntityManager extends EntityManager<TimerJobEntity> {

}
