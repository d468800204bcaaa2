package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * Stores and finds JobEntity records.
 */
public interface HistoricJobRecordEntityManager extends EntityManager<JobEntity> {

}
