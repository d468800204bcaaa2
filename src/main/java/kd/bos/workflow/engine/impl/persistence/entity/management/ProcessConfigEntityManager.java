package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ProcessConfigEntity records.
 */
public interface ProcessConfigEntityManager extends EntityManager<ProcessConfigEntity> {

}
