package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_eventlogentry.
 */
public interface EventLogEntryEntity extends Entity {


}
