/*
 * Declares the accessors of one task handling log entry. It holds the owner and the assignee, each
 * as an id, a localized name and a formatted name, plus the log type, opinion and note. It also
 * holds the task, process instance and process definition ids, business key, bill number, node id
 * and name, delegate id, end time and task state. Most properties have both a getter and a setter,
 * but scenes has only a getter and subscribe only a setter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_taskhandlelog.
 */
public interface TaskHandleLogEntity extends Entity {

    ILocaleString getAssignee();

    ILocaleString getAssigneeFormat();

    Long getAssigneeid();

    Long getDelegateId();

    /**
     * Returns a primitive boolean, so an unset flag reads as whatever DynamicObject.getBoolean
     * yields rather than null.
     */
    boolean getIsadminforward();

    ILocaleString getNote();

    ILocaleString getOpinion();

    String getOriginalParticipant();

    ILocaleString getOwner();

    ILocaleString getOwnerFormat();

    Long getOwnerId();

    String getScenes();

    Long getTaskId();

    String getTerminalWay();

    String getType();

    void setAssignee(ILocaleString assignee);

    void setAssigneeFormat(ILocaleString assigneeFormat);

    void setAssigneeid(Long assigneeid);

    void setIsadminforward(boolean isadminforward);

    void setNote(ILocaleString note);

    void setOpinion(ILocaleString opinion);

    void setOriginalParticipant(String originalParticipant);

    void setOwner(ILocaleString owner);

    void setOwnerFormat(ILocaleString ownerFormat);

    void setOwnerId(Long ownerId);

    /**
     * Takes a Boolean object, so null can be passed in.
     */
    void setSubscribe(Boolean subscribe);

    void setType(String type);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    void setTerminalWay(String terminalWay);

    String getTaskState();

    void setTaskState(String taskState);

    Date getEndTime();

    void setEndTime(Date endTime);

    void setTaskId(Long taskId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getBillNo();

    void setBillNo(String billNo);

    String getActivityId();

    void setActivityId(String activityId);

    ILocaleString getActivityName();

    void setActivityName(ILocaleString activityName);

    void setDelegateId(Long delegateId);
}
