/*
 * Getter and setter pairs for one wf_operationlog record of a process step. They cover the task,
 * activity and step number, owner and assignee, process definition, instance, business key and
 * bill number, the decision result, opinions and notes, and whether the entry is public. Names and
 * texts are locale strings. Ids are Long, except the activity id and assignee id, which are
 * String.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_operationlog.
 */
public interface OperationLogEntity extends Entity {

    Long getCommentId();

    void setCommentId(Long commentId);

    String getBizIdentifyKey();

    void setBizIdentifyKey(String bizIdentifyKey);

    Long getTaskId();

    void setTaskId(Long taskId);

    String getActivityId();

    void setActivityId(String activityId);

    /**
     * A primitive int, unlike the boxed ids, so it is never null.
     */
    int getStep();

    void setStep(int step);

    Long getOwnerId();

    void setOwnerId(Long ownerId);

    String getAssigneeId();

    void setAssigneeId(String assigneeId);

    String getType();

    void setType(String type);

    Long getProcDefId();

    void setProcDefId(Long procDefId);

    Long getProcInstId();

    void setProcInstId(Long procInstId);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getBillNo();

    void setBillNo(String billNo);

    String getTerminalWay();

    void setTerminalWay(String terminalWay);

    ILocaleString getOwner();

    void setOwner(ILocaleString owner);

    ILocaleString getAssignee();

    void setAssignee(ILocaleString assignee);

    ILocaleString getActivityName();

    void setActivityName(ILocaleString activityName);

    ILocaleString getOpinion();

    void setOpinion(ILocaleString opinion);

    ILocaleString getNOpinion();

    void setNOpinion(ILocaleString nOpinion);

    ILocaleString getNote();

    void setNote(ILocaleString note);

    ILocaleString getBizNote();

    void setBizNote(ILocaleString bizNote);

    String getResultNumber();

    void setResultNumber(String resultNumber);

    ILocaleString getResultName();

    void setResultName(ILocaleString resultName);

    String getDecisionType();

    void setDecisionType(String decisionType);

    /**
     * A boxed Boolean, so by its type it may be null.
     */
    Boolean getIsPublic();

    void setIsPublic(Boolean isPublic);
}
