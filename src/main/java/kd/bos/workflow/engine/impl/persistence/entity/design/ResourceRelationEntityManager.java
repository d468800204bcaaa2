package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ResourceRelationEntity records.
 */
public interface ResourceRelationEntityManager extends EntityManager<ResourceRelationEntity> {

}
