package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds TaskToDoGroupEntity records.
 */
public interface TaskToDoGroupEntityManager extends EntityManager<TaskToDoGroupEntity> {

}
