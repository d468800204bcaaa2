/*
 * Read-write view of a wf_durationdetail record holding a process instance id, task id, type code,
 * duration and an undo flag.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_durationdetail.
 */
public interface DurationDetailEntity extends Entity {

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getTaskId();

    void setTaskId(Long taskId);

    /**
     * DurationDetailEntityManagerImpl compares this against the SuspendType.MANUALSUSPEND code
     * when counting manual suspensions.
     */
    String getType();

    void setType(String type);

    Long getDuration();

    void setDuration(Long duration);

    boolean isUndo();

    void setUndo(boolean undo);
}
