package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds DynamicConfigSchemeEntity records.
 */
public interface DynamicConfigSchemeEntityManager extends EntityManager<DynamicConfigSchemeEntity> {

}
