/*
 * Declares the accessors of one activity row that belongs to a process info record. processInfoId
 * links the row back to its parent: ProcessInfoEntityManagerImpl.insert sets it on each detail,
 * and the parent's detail queries filter on it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_processinfodetail.
 */
public interface ProcessInfoDetailEntity extends Entity {

    String getActivityId();

    String getActivityType();

    void setActivityEntityId(String activityEntityId);

    void setActivityId(String activityId);

    void setActivityName(ILocaleString activityName);

    void setActivityNumber(String activityNumber);

    void setActivityTemplateId(Long activityTemplateId);

    void setActivityType(String activityType);

    void setActivityTypeName(ILocaleString activityTypeName);

    Long getProcessInfoId();

    void setProcessInfoId(Long processInfoId);
}
