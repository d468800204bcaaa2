package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds DeploymentEntity records.
 */
public interface DeploymentEntityManager extends EntityManager<DeploymentEntity> {

}
