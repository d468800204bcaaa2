package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ModelModifyLogEntity records.
 */
public interface ModelModifyLogEntityManager extends EntityManager<ModelModifyLogEntity> {

}
