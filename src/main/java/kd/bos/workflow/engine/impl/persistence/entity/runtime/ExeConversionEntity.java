/*
 * Read view of one bill conversion record: the activity, the source bill and execution it came
 * from, and the target bill it produced; only the process instance id can be set.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of bpm_execonversion.
 */
public interface ExeConversionEntity extends Entity {

    String getActivityId();

    String getSrcBusinesskey();

    String getSrcEntityNumber();

    Long getSrcExecutionId();

    String getTagBusinesskey();

    String getTagEntityNumber();

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);
}
