package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds JobEntity records.
 */
public interface SuspendedJobEntityManager extends EntityManager<JobEntity> {

}
