package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_hicomment.
 */
public interface CommentEntity extends Entity {

    String getActivityId();

    String getActivityName();

    ILocaleString getAssignee();

    ILocaleString getAssignorName();

    String getBillType();

    String getBizIdentifyKey();

    String getBusinessKey();

    String getCategory();

    String getCommentMessage();

    String getCommentResult();

    String getDecisionType();

    String getEndType();

    String getEntityNumber();

    String getExecutionType();

    String getGroupId();

    String getHandleState();

    Boolean getIsPublic();

    ILocaleString getMessage();

    Long getOwnerId();

    Long getProcessInstanceId();

    ILocaleString getResultName();

    String getResultNumber();

    String getRichTextMessage();

    String getSignature();

    String getSubactivityname();

    String getTaskAssignee();

    Long getTaskId();

    String getTerminalWay();

    Date getTime();

    String getType();

    Long getUserId();

    ILocaleString getUserNameFormatter();

    boolean isDisplay();

    void setActivityName(String activityName);

    void setAssignee(ILocaleString assignee);

    void setAssignorName(ILocaleString assignorName);

    void setBackToBack(boolean backToBack);

    void setDecisionType(String decisionType);

    void setDisplay(boolean display);

    void setMessage(ILocaleString message);

    void setOwnerId(Long ownerId);

    void setProcessInstanceId(Long processInstanceId);

    void setResultName(ILocaleString resultName);

    void setResultNumber(String resultNumber);

    void setRichTextMessage(String richTextMessage);

    void setSensitivefieldchange(ILocaleString sensitivefieldchange);

    void setSignature(String signature);

    void setStep(int step);

    void setSubProcessInstanceId(Long subProcessInstanceId);

    void setTaskId(Long taskId);

    void setTerminalWay(String terminalWay);

    void setTime(Date time);

    void setType(String type);

    void setUserId(Long userId);

    void setUserNameFormatter(ILocaleString userNameFormatter);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    String getSource();

    void setSource(String source);

    void setBusinessKey(String businessKey);

    void setEntityNumber(String entityNumber);

    int getStep();

    void setActivityId(String activityId);
}
