package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_dynamicresource.
 */
public interface DynamicResourceEntity extends Entity {

    Long getActivityInstanceId();

    Long getProcessDefineId();

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);
}
