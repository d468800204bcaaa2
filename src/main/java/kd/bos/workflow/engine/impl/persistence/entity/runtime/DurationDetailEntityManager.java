package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds DurationDetailEntity records.
 */
public interface DurationDetailEntityManager extends EntityManager<DurationDetailEntity> {

}
