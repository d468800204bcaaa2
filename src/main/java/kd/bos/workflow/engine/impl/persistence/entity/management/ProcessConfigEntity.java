/*
 * A process start configuration: its event number, target entity number, start condition, enabled
 * flag and owning process definition id. Only the event, the target and the flag have setters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_processconfig.
 */
public interface ProcessConfigEntity extends Entity {

    Long getProcDefId();

    String getStartCondition();

    String getEventNumber();

    void setEventNumber(String eventNumber);

    String getTargetEntityNumber();

    void setTargetEntityNumber(String targetEntityNumber);

    boolean isEnable();

    void setEnable(boolean enable);
}
