package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds CirculateRelationEntity records.
 */
public interface CirculateRelationEntityManager extends EntityManager<CirculateRelationEntity> {

}
