package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_failedjob.
 */
public interface FailedJobEntity extends Entity {

    String getJobHandlerConfiguration();
}
