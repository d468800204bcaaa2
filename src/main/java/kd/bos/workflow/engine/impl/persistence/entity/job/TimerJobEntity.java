package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_timerjob.
 */
public interface TimerJobEntity extends Entity {

    String getJobHandlerType();
}
