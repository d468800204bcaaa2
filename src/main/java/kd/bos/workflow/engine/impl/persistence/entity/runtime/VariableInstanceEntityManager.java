package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds VariableInstanceEntity records.
 */
public interface VariableInstanceEntityManager extends EntityManager<VariableInstanceEntity> {

}
