/*
 * Declares the handling task as the engine sees it, mostly as paired getters and setters for the
 * fields of its wf_task record. Names, descriptions and captions are ILocaleString values, and ids
 * are Long. Beyond those fields, it links the task to its execution, process instance, parent task
 * and identity links, and lets callers add user links and set execution variables. In
 * TaskEntityImpl, setExecution also fills executionId, processInstanceId and processDefinitionId,
 * so a task is tied to its execution through that one call rather than by setting the ids one at a
 * time.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.delegate.DelegateTask;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.task.AttributeModifyRecordWare;
import kd.bos.workflow.engine.task.Task;

/**
 * A task to be handled (wf_task): who handles it, for which bill, at which node of which process.
 */
public interface TaskEntity extends Task, DelegateTask, Entity, AttributeModifyRecordWare {

    ILocaleString getName();

    void setName(ILocaleString name);

    /**
     * The parent task's id. getParentTaskInstance loads that task by this id and returns null when
     * the id is null.
     */
    Long getParentTaskId();

    void setParentTaskId(Long parentTaskId);

    ILocaleString getDescription();

    void setDescription(ILocaleString description);

    /**
     * The plain-text form of the description, written into the same field as the ILocaleString
     * form.
     */
    void setDescription(String description);

    String getBillNo();

    void setBillNo(String billNo);

    int getPriority();

    void setPriority(int priority);

    String getOwner();

    void setOwner(String owner);

    String getDelegationState();

    void setDelegationState(String delegationState);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    String getTaskDefinitionKey();

    void setTaskDefinitionKey(String taskDefinitionKey);

    Date getDueDate();

    void setDueDate(Date dueDate);

    String getCategory();

    void setCategory(String category);

    /**
     * Holds a state code. isSuspended is true only when it equals the suspended code of
     * ManagementConstants.
     */
    String getSuspensionState();

    void setSuspensionState(String suspensionState);

    String getFormKey();

    void setFormKey(String formKey);

    String getMobileFormKey();

    void setMobileFormKey(String mobileFormKey);

    Date getClaimTime();

    void setClaimTime(Date claimTime);

    boolean isDisplay();

    void setDisplay(boolean display);

    Long getStarterId();

    void setStarterId(Long starterId);

    ILocaleString getStartName();

    void setStartName(ILocaleString startName);

    ILocaleString getSenderName();

    void setSenderName(ILocaleString senderName);

    ILocaleString getEntityName();

    void setEntityName(ILocaleString entityName);

    ILocaleString getSubject();

    void setSubject(ILocaleString subject);

    Long getAssigneeId();

    void setAssigneeId(Long assigneeId);

    Long getOwnerId();

    void setOwnerId(Long ownerId);

    String getExecutionType();

    void setExecutionType(String executionType);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getYzjGroupId();

    void setYzjGroupId(String yzjgroupid);

    String getProcessingPage();

    void setProcessingPage(String processingPage);

    String getProcessingMobilePage();

    void setProcessingMobilePage(String processingMobilePage);

    String getHandleState();

    void setHandleState(String handleState);

    /**
     * TaskEntityImpl sets this to true on each new task and on each task rebuilt from its history
     * record.
     */
    boolean isActive();

    void setActive(boolean active);

    String getSubactivityname();

    void setSubactivityname(String subactivityname);

    String getEndType();

    void setEndType(String endtype);

    /**
     * In TaskEntityImpl, a non-empty source other than "WF", in any case, makes the task a
     * business task.
     */
    String getSource();

    void setSource(String source);

    ILocaleString getSourceName();

    void setSourceName(ILocaleString sourcename);

    ILocaleString getParticipantName();

    void setParticipantName(ILocaleString participantName);

    String getValidateOperation();

    void setValidateOperation(String validateoperation);

    Long getGroupNumber();

    void setGroupNumber(Long groupnumber);

    String getBatchOp();

    void setBatchOp(String batchOp);

    String getBillType();

    void setBillType(String billtype);

    Long getOrgUnitId();

    void setOrgUnitId(Long orgunitid);

    String getOrgViewId();

    void setOrgViewId(String orgviewid);

    String getBizTraceNo();

    void setBizTraceNo(String biztraceno);

    ILocaleString getSenderNameFormat();

    void setSenderNameFormat(ILocaleString sendernameformat);

    ILocaleString getStartNameFormat();

    void setStartNameFormat(ILocaleString startnameformat);

    String getProcessType();

    void setProcessType(String processtype);

    String getControl();

    void setControl(String control);

    String getTaskState();

    void setTaskState(String taskstate);

    String getResourceId();

    void setResourceId(String resourceid);

    String getUrl();

    void setUrl(String url);

    String getMobileUrl();

    void setMobileUrl(String mobileurl);

    Date getBusinessDate();

    void setBusinessDate(Date biz_date);

    /**
     * Returned as a primitive, so TaskEntityImpl gives 0.0 when nothing is stored.
     */
    double getBusinessNumber();

    void setBusinessNumber(double biz_number);

    String getBusinessFormat();

    void setBusinessFormat(String bizformat);

    String getBusinessStr1();

    void setBusinessStr1(String biz_str1);

    String getBusinessStr2();

    void setBusinessStr2(String biz_str2);

    ILocaleString getCaptionPC();

    void setCaptionPC(ILocaleString captionpc);

    ILocaleString getCaptionMob();

    void setCaptionMob(ILocaleString captionmob);

    Date getBusinessDate2();

    void setBusinessDate2(Date biz_date2);

    double getBusinessNumber2();

    void setBusinessNumber2(double biz_number2);

    ILocaleString getBusinessMulStr1();

    void setBusinessMulStr1(ILocaleString biz_strmul1);

    ILocaleString getBusinessMulStr2();

    void setBusinessMulStr2(ILocaleString biz_strmul2);

    Long getOrgUnit();

    void setOrgUnit(Long orgunit);

    String getBizApp();

    void setBizApp(String bizapp);

    void setAssignee(ILocaleString assignee);

    /**
     * The sender id is passed as text. TaskEntityImpl parses it to a long and stores 0 for an
     * empty one.
     */
    void setSenderId(String senderId);

    /**
     * In TaskEntityImpl, the event name and the current plugin live only on the object and are not
     * written to the record.
     */
    void setEventName(String eventName);

    void setCurrentWFPlugin(String currentWFPlugin);

    String getCurrentWFPlugin();

    /**
     * TaskEntityImpl loads the execution by executionId on the first call and keeps it for later
     * calls.
     */
    ExecutionEntity getExecution();

    void setExecution(ExecutionEntity execution);

    ExecutionEntity getProcessInstance();

    TaskEntity getParentTaskInstance();

    /**
     * TaskEntityImpl reads the links once and returns the same list afterwards, including links
     * added through addUserIdentityLink.
     */
    List<IdentityLinkEntity> getIdentityLinks();

    /** The ids of the users taking part in the task. */
    Set<Long> getParticipants();

    /**
     * Adds one link of the given type for the user and stores it at once. In TaskEntityImpl, a
     * task without an id is given one first.
     */
    IdentityLinkEntity addUserIdentityLink(Long userId, String identityLinkType);

    /**
     * The result is keyed by user id in list order, and a null list gives an empty map.
     */
    Map<Long, IdentityLinkEntity> addUserIdentityLinks(List<Long> userIds, String identityLinkType);

    boolean isSuspended();

    /** Sets the variables on the task's execution. */
    void setExecutionVariables(Map<String, Object> variables);
}
