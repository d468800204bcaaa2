package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds DynamicResourceEntity records.
 */
public interface DynamicResourceEntityManager extends EntityManager<DynamicResourceEntity> {

}
