/*
 * Declares the participant record kept in wf_participant. It holds who takes part (userId,
 * userName, type) and the task, process instance and definition the record hangs on. It also
 * carries copies of task and bill details such as subject, bill number, sender and the business
 * fields. The implementation keeps each value in its wrapped record, so a setter changes what is
 * saved, and the task object is loaded on demand from taskId.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import java.util.Date;
import java.util.Map;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.AttributeModifyRecord;
import kd.bos.workflow.engine.task.IdentityLink;

/**
 * A record of wf_participant.
 */
public interface IdentityLinkEntity extends Entity, IdentityLink {

    Map<String, AttributeModifyRecord> getAttributesModifyRecords();

    Long getCompositeTaskId();

    String getCurrentSubject();

    Long getDelegateId();

    String getEndType();

    Boolean getIsPublic();

    Long getOwnerId();

    Long getParenttaskid();

    /**
     * Reads the value that setPriority writes; the implementation keeps both under the priority
     * property.
     */
    int getPriority_2();

    Long getProcessDefId();

    /**
     * Loaded on the first call from taskId and then kept; null when no task id is set.
     */
    TaskEntity getTask();

    Long getTaskId();

    ILocaleString getTransferOpinion();

    String getType();

    Long getUserId();

    ILocaleString getUserName();

    ILocaleString getUserNameFormatter();

    /**
     * display and taskDisplay (isTaskDisplay) are separate properties, and setting one leaves the
     * other as it was.
     */
    boolean isDisplay();

    void setDisplay(Boolean display);

    void setOwnerId(Long ownerId);

    void setPriority(int priority);

    void setReadTime(Date readTime);

    /**
     * Also copies the task's id, process instance, process definition, parent task and bill type
     * into this link, so the task must not be null.
     */
    void setTask(TaskEntity task);

    void setTransferOpinion(ILocaleString transferOpinion);

    void setTrustName(ILocaleString trustName);

    void setTrustNameFormat(ILocaleString trustNameFormat);

    void setType(String type);

    void setUserId(Long userId);

    void setUserName(ILocaleString userName);

    void setUserNameFormatter(ILocaleString userNameFormatter);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    void setParenttaskid(Long parenttaskid);

    void setProcessDefId(Long processDefId);

    void setDelegateId(Long delegateId);

    ILocaleString getTrustName();

    ILocaleString getTrustNameFormat();

    void setCompositeTaskId(Long compositeTaskId);

    void setTaskId(Long taskId);

    void setCurrentSubject(ILocaleString currentSubject);

    ILocaleString getName();

    void setName(ILocaleString name);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    String getTaskDefinitionKey();

    void setTaskDefinitionKey(String taskDefinitionKey);

    String getMobileFormKey();

    void setMobileFormKey(String mobileFormKey);

    String getCategory();

    void setCategory(String category);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    ILocaleString getEntityName();

    void setEntityName(ILocaleString entityName);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getProcessingMobilePage();

    void setProcessingMobilePage(String processingMobilePage);

    String getProcessingPage();

    void setProcessingPage(String processingPage);

    /**
     * The sender id is a String, unlike starterId and userId, which are Long.
     */
    String getSenderId();

    void setSenderId(String senderId);

    ILocaleString getSenderName();

    void setSenderName(ILocaleString senderName);

    ILocaleString getStartName();

    void setStartName(ILocaleString startName);

    ILocaleString getSenderNameFormat();

    void setSenderNameFormat(ILocaleString senderNameFormat);

    ILocaleString getStartNameFormat();

    void setStartNameFormat(ILocaleString startNameFormat);

    String getTaskState();

    void setTaskState(String taskState);

    String getBillNo();

    void setBillNo(String billNo);

    Long getStarterId();

    void setStarterId(Long starterId);

    void setEndType(String endType);

    ILocaleString getParticipantName();

    void setParticipantName(ILocaleString participantName);

    /**
     * The implementation reads it through the same normalizeId step as the id getters.
     */
    Long getGroupNumber();

    void setGroupNumber(Long groupNumber);

    String getBillType();

    void setBillType(String billType);

    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);

    String getProcessType();

    void setProcessType(String processType);

    Date getBusinessDate();

    void setBusinessDate(Date businessDate);

    /**
     * The implementation returns 0 when the record holds no number.
     */
    double getBusinessNumber();

    void setBusinessNumber(double businessNumber);

    String getBusinessFormat();

    void setBusinessFormat(String businessFormat);

    String getBusinessStr1();

    void setBusinessStr1(String businessStr1);

    String getBusinessStr2();

    void setBusinessStr2(String businessStr2);

    Date getBusinessDate2();

    void setBusinessDate2(Date businessDate2);

    /**
     * Same rule as getBusinessNumber: 0 when the record holds no number.
     */
    double getBusinessNumber2();

    void setBusinessNumber2(double businessNumber2);

    ILocaleString getBusinessMulStr1();

    void setBusinessMulStr1(ILocaleString businessMulStr1);

    ILocaleString getBusinessMulStr2();

    void setBusinessMulStr2(ILocaleString businessMulStr2);

    String getSource();

    void setSource(String source);

    ILocaleString getSourceName();

    void setSourceName(ILocaleString sourceName);

    String getBizType();

    void setBizType(String bizType);

    boolean isTaskDisplay();

    /**
     * Takes a primitive, so it can never store null, unlike setDisplay, which takes a Boolean.
     */
    void setTaskDisplay(boolean taskDisplay);
}
