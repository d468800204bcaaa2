package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds HistoricDynamicResourceEntity records.
 */
public interface HistoricDynamicResourceEntityManager extends EntityManager<HistoricDynamicResourceEntity> {

}
