/*
 * Declares the historic activity instance record: which activity it is, its process, execution and
 * task, the links between source and target elements, and its timing. Several properties have
 * getters only, such as forkPath, joinFlag, parentTaskId, assignee and activityName, while the two
 * durations have setters only.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_hiactinst.
 */
public interface HistoricActivityInstanceEntity extends Entity {

    String getActivityId();

    ILocaleString getActivityName();

    String getActivityType();

    ILocaleString getAssignee();

    Long getAssigneeId();

    String getBusinessKey();

    Long getCalledProcessInstanceId();

    Date getEndTime();

    String getEntityNumber();

    Long getExecutionId();

    String getExecutionType();

    String getForkPath();

    String getJoinFlag();

    Long getParentTaskId();

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    Long getSourceElementId();

    Long getTargetElementId();

    Long getTaskId();

    /**
     * Takes a primitive long, so unlike the Long-typed setters, this one cannot set assigneeId to
     * null.
     */
    void setAssigneeId(long assigneeId);

    void setCalledProcessInstanceId(Long calledProcessInstanceId);

    /**
     * Durations are written in milliseconds, and nothing in this interface reads them back.
     */
    void setDurationInMillis(long durationInMillis);

    void setEndTime(Date endTime);

    void setRealDurationInMillis(long realDurationInMillis);

    void setTargetElementId(Long targetElementId);

    void setTaskId(Long taskId);

    /**
     * This is a separate parent-task id from getParentTaskId; the record holds both.
     */
    Long getYzjAuditParentTaskId();

    void setYzjAuditParentTaskId(Long yzjAuditParentTaskId);

    Date getCreateDate();

    void setCreateDate(Date createDate);

    void setProcessInstanceId(Long processInstanceId);

    void setExecutionType(String executionType);

    void setSourceElementId(Long sourceElementId);

    void setBusinessKey(String businessKey);

    void setEntityNumber(String entityNumber);

    void setActivityType(String activityType);

    void setActivityId(String activityId);

    void setExecutionId(Long executionId);
}
