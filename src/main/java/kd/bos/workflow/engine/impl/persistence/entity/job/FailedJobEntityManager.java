package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.algo.Row;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds FailedJobEntity records.
 */
public interface FailedJobEntityManager extends EntityManager<FailedJobEntity> {

    /** Keeps the timer job read in the row (a row of t_wf_timerjob) as a failed job. */
    FailedJobEntity createFailedJobByTimerJob(Row row);

    /** Keeps the dead-letter job read in the row (a row of t_wf_deadletterjob) as a failed job. */
    FailedJobEntity createFailedJobByDeadLetterJob(Row row);
}
