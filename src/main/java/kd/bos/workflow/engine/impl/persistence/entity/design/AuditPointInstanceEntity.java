/*
 * Audit point instance record whose only typed property is its task id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_auditpointinstance.
 */
public interface AuditPointInstanceEntity extends Entity {

    Long getTaskId();

    void setTaskId(Long taskId);
}
