/*
 * Read-write view of a wf_dynamicresource record: it ties a named, typed piece of string content
 * to a process definition, process instance, execution, activity, activity instance, task and
 * owner.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_dynamicresource.
 */
public interface DynamicResourceEntity extends Entity {

    Long getActivityInstanceId();

    void setActivityInstanceId(Long activityInstanceId);

    Long getProcessDefineId();

    void setProcessDefineId(Long processDefineId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    String getType();

    void setType(String type);

    String getName();

    void setName(String name);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    String getActivityId();

    void setActivityId(String activityId);

    Long getTaskId();

    void setTaskId(Long taskId);

    Long getOwnerId();

    void setOwnerId(Long ownerId);

    /**
     * Stored as a plain string under the key content; any structure inside it is up to callers.
     */
    String getContent();

    void setContent(String content);
}
