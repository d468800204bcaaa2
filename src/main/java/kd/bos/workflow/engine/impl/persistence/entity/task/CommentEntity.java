/*
 * Declares the accessors of an approval record held in a wf_hicomment record. Engine code reads
 * and fills a comment through them, and CommentEntityImpl maps each one onto a field of the
 * wrapped record. CommentEntityManagerImpl fills empty task-derived values before it stores a
 * comment and numbers comments by step. Several values come back in a different shape than they go
 * in. Multilingual names are set as locale strings but some are read as plain strings, and decimal
 * numbers are read as doubles.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.Comment;

/**
 * A record of wf_hicomment.
 */
public interface CommentEntity extends Entity, Comment {

    String getActivityId();

    /**
     * In CommentEntityImpl this is the stored name's text for the current locale, or null when no
     * name is stored; both setActivityName overloads write that one field.
     */
    String getActivityName();

    ILocaleString getAssignee();

    ILocaleString getAssignorName();

    String getBillType();

    String getBizIdentifyKey();

    /**
     * Together with entity number, execution and definition id, filled from the comment's task at
     * insert when left empty.
     */
    String getBusinessKey();

    String getCategory();

    ILocaleString getCommentMessage();

    ILocaleString getCommentResult();

    /**
     * A non-empty decision type on a record of type comment makes the manager copy the decision
     * into process-instance variables.
     */
    String getDecisionType();

    String getEndType();

    String getEntityNumber();

    String getExecutionType();

    String getGroupId();

    String getHandleState();

    /**
     * Boxed, unlike isDisplay; CommentEntityImpl boxes the record's boolean.
     */
    Boolean getIsPublic();

    /**
     * Returns the current locale's text of what setMessage stored as a multilingual value;
     * getCommentMessage reads a separate field that keeps every language.
     */
    String getMessage();

    Long getOwnerId();

    Long getProcessInstanceId();

    /**
     * The result name's text in the current locale, whichever setResultName overload wrote it.
     */
    String getResultName();

    String getResultNumber();

    String getRichTextMessage();

    String getSignature();

    String getSubactivityname();

    ILocaleString getTaskAssignee();

    Long getTaskId();

    String getTerminalWay();

    Date getTime();

    String getType();

    Long getUserId();

    ILocaleString getUserNameFormatter();

    boolean isDisplay();

    void setActivityName(String activityName);

    /**
     * Writes the same field as the String overload above; getActivityName gives back one language
     * only.
     */
    void setActivityName(ILocaleString activityName);

    void setAssignee(ILocaleString assignee);

    void setAssignorName(ILocaleString assignorName);

    /**
     * Only a setter is declared for this flag, as for the sensitive-field change below.
     */
    void setBackToBack(boolean backToBack);

    void setDecisionType(String decisionType);

    void setDisplay(boolean display);

    void setMessage(ILocaleString message);

    void setOwnerId(Long ownerId);

    void setProcessInstanceId(Long processInstanceId);

    void setResultName(ILocaleString resultName);

    void setResultName(String resultName);

    void setResultNumber(String resultNumber);

    void setRichTextMessage(String richTextMessage);

    void setSensitivefieldchange(ILocaleString sensitivefieldchange);

    void setSignature(String signature);

    /**
     * Steps order the comments of a process instance; the manager treats 0 or less as not yet
     * numbered.
     */
    void setStep(int step);

    Long getSubProcessInstanceId();

    void setSubProcessInstanceId(Long subProcessInstanceId);

    void setTaskId(Long taskId);

    void setTerminalWay(String terminalWay);

    void setTime(Date time);

    void setType(String type);

    void setUserId(Long userId);

    void setUserNameFormatter(ILocaleString userNameFormatter);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    /**
     * Callers may leave this and the execution id null; both are taken from the comment's task
     * when it is inserted.
     */
    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    String getSource();

    void setSource(String source);

    void setBusinessKey(String businessKey);

    void setEntityNumber(String entityNumber);

    int getStep();

    void setActivityId(String activityId);

    String getProcessType();

    void setProcessType(String processType);

    void setGroupId(String groupId);

    String getCurrentSubject();

    void setCurrentSubject(String currentSubject);

    String getBillNo();

    void setBillNo(String billNo);

    ILocaleString getEntityName();

    void setEntityName(ILocaleString entityName);

    ILocaleString getSenderNameFormat();

    void setSenderNameFormat(ILocaleString senderNameFormat);

    Long getStarterId();

    void setStarterId(Long starterId);

    String getProcessingPage();

    void setProcessingPage(String processingPage);

    String getProcessingMobilePage();

    void setProcessingMobilePage(String processingMobilePage);

    void setHandleState(String handleState);

    void setCategory(String category);

    ILocaleString getSenderName();

    void setSenderName(ILocaleString senderName);

    void setExecutionType(String executionType);

    void setEndType(String endType);

    void setBillType(String billType);

    void setBizIdentifyKey(String bizIdentifyKey);

    ILocaleString getSourceName();

    void setSourceName(ILocaleString sourceName);

    ILocaleString getStartName();

    void setStartName(ILocaleString startName);

    ILocaleString getStartNameFormat();

    void setStartNameFormat(ILocaleString startNameFormat);

    Date getBusinessDate();

    void setBusinessDate(Date businessDate);

    String getBusinessFormat();

    void setBusinessFormat(String businessFormat);

    /**
     * Read as a double even though the record keeps a decimal; an unset value reads as 0.
     */
    double getBusinessNumber();

    void setBusinessNumber(double businessNumber);

    String getAvatar();

    void setAvatar(String avatar);

    double getBusinessNumber2();

    void setBusinessNumber2(double businessNumber2);

    String getBusinessStr1();

    void setBusinessStr1(String businessStr1);

    String getBusinessStr2();

    void setBusinessStr2(String businessStr2);

    Date getBusinessDate2();

    void setBusinessDate2(Date businessDate2);

    ILocaleString getBusinessMulStr1();

    void setBusinessMulStr1(ILocaleString businessMulStr1);

    ILocaleString getBusinessMulStr2();

    void setBusinessMulStr2(ILocaleString businessMulStr2);

    /**
     * Like every Long id getter, read through normalizeId in CommentEntityImpl.
     */
    Long getDelegateId();

    void setDelegateId(Long delegateId);
}
