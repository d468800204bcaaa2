package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ProcessInfoDetailEntity records.
 */
public interface ProcessInfoDetailEntityManager extends EntityManager<ProcessInfoDetailEntity> {

}
