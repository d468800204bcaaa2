package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractWfJobEntity;

/**
 * An event job waiting for its due date (evt_timerjob).
 */
public interface EvtTimerJobEntity extends AbstractWfJobEntity {
}
