package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds KeyAuditorEntity records.
 */
public interface KeyAuditorEntityManager extends EntityManager<KeyAuditorEntity> {

}
