package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ProcessInfoEntity records.
 */
public interface ProcessInfoEntityManager extends EntityManager<ProcessInfoEntity> {

}
