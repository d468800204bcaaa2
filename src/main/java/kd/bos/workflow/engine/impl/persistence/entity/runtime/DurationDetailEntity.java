package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_durationdetail.
 */
public interface DurationDetailEntity extends Entity {


}
