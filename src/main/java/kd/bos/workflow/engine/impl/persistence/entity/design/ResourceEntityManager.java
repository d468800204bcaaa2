package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ResourceEntity records.
 */
public interface ResourceEntityManager extends EntityManager<ResourceEntity> {

}
