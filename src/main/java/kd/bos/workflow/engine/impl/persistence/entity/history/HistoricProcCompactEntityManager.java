package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds HistoricProcCompactEntity records.
 */
public interface HistoricProcCompactEntityManager extends EntityManager<HistoricProcCompactEntity> {

}
