package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds FailedJobEntity records.
 */
public interface FailedJobEntityManager extends EntityManager<FailedJobEntity> {

}
