package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ExecutionEntity records.
 */
public interface ExecutionEntityManager extends EntityManager<ExecutionEntity> {

}
