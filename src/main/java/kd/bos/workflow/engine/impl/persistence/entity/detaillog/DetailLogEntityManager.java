package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds DetailLogEntity records.
 */
public interface DetailLogEntityManager extends EntityManager<DetailLogEntity> {

}
