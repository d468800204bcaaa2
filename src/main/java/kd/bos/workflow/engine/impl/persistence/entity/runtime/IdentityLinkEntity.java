package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import java.util.Date;
import java.util.Map;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

/**
 * A record of wf_participant.
 */
public interface IdentityLinkEntity extends Entity {

    Map<String, AttributeModifyRecord> getAttributesModifyRecords();

    Long getCompositeTaskId();

    String getCurrentSubject();

    Long getDelegateId();

    String getEndType();

    Boolean getIsPublic();

    Long getOwnerId();

    Long getParenttaskid();

    int getPriority_2();

    Long getProcessDefId();

    TaskEntity getTask();

    Long getTaskId();

    ILocaleString getTransferOpinion();

    String getType();

    Long getUserId();

    ILocaleString getUserName();

    ILocaleString getUserNameFormatter();

    boolean isDisplay();

    void setDisplay(Boolean display);

    void setOwnerId(Long ownerId);

    void setPriority(int priority);

    void setReadTime(Date readTime);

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
}
