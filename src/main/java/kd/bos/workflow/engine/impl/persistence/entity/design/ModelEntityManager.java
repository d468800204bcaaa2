package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ModelEntity records.
 */
public interface ModelEntityManager extends EntityManager<ModelEntity> {

}
