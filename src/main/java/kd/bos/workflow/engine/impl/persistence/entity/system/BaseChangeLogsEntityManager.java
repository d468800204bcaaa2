package kd.bos.workflow.engine.impl.persistence.entity.system;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds BaseChangeLogsEntity records.
 */
public interface BaseChangeLogsEntityManager extends EntityManager<BaseChangeLogsEntity> {

}
