package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Loads and stores the event jobs (evt_job), and finds archived ones (evt_hijob).
 */
public interface EvtJobEntityManager extends EntityManager<EvtJobEntity> {

    /**
     * The service job, running or archived, whose run had the given trace id; null when there is none.
     */
    EvtJobEntity findByTraceId(String traceId);

    /**
     * The job with the given id, looked up among the running jobs first and then among the
     * archived ones.
     */
    EvtJobEntity findBothJobById(Long id);
}
