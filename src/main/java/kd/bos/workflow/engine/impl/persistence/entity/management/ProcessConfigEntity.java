package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_processconfig.
 */
public interface ProcessConfigEntity extends Entity {

    Long getProcDefId();

    String getStartCondition();
}
