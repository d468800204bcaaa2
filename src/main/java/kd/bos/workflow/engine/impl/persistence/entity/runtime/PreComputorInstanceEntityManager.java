package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds PreComputorInstanceEntity records.
 */
public interface PreComputorInstanceEntityManager extends EntityManager<PreComputorInstanceEntity> {

}
