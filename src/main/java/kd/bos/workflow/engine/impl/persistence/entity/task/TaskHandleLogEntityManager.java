package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds TaskHandleLogEntity records.
 */
public interface TaskHandleLogEntityManager extends EntityManager<TaskHandleLogEntity> {

}
