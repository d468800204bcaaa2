package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_taskmark: a task level mark and its priority value.
 */
public interface TaskMarkEntity extends Entity {

    String getNumber();

    ILocaleString getName();

    String getValue();
}
