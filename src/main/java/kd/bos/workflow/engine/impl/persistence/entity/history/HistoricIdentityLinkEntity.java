/*
 * Declares typed accessors for one participant link of wf_hiparticipant: which user takes part in
 * which task, process instance and definition, along with names, trustee details, display flag and
 * end-time data. HistoricIdentityLinkEntityImpl implements each one on its wrapped record.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_hiparticipant.
 */
public interface HistoricIdentityLinkEntity extends Entity {

    Long getCompositeTaskId();

    Long getDelegateId();

    Long getOwnerId();

    Long getTaskId();

    String getType();

    Long getUserId();

    ILocaleString getUserName();

    ILocaleString getUserNameFormatter();

    /**
     * Returns a primitive boolean, while setDisplay below takes a boxed Boolean.
     */
    boolean isDisplay();

    void setDisplay(Boolean display);

    void setOwnerId(Long ownerId);

    /**
     * Priority, read time and transfer opinion have setters but no getters in this interface.
     */
    void setPriority(int priority);

    void setReadTime(Date readTime);

    void setTransferOpinion(ILocaleString transferOpinion);

    void setTrustName(ILocaleString trustName);

    void setTrustNameFormat(ILocaleString trustNameFormat);

    void setUserId(Long userId);

    void setUserName(ILocaleString userName);

    void setUserNameFormatter(ILocaleString userNameFormatter);

    void setDelegateId(Long delegateId);

    ILocaleString getTrustName();

    ILocaleString getTrustNameFormat();

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    boolean isSubscribesign();

    void setSubscribesign(boolean subscribesign);

    Date getEndTime();

    void setEndTime(Date endTime);

    Long getDurationInMillis();

    void setDurationInMillis(Long durationInMillis);

    void setCompositeTaskId(Long compositeTaskId);

    void setTaskId(Long taskId);

    void setType(String type);

    Long getProcessDefId();

    void setProcessDefId(Long processDefId);

    Long getParenttaskid();

    void setParenttaskid(Long parenttaskid);

    ILocaleString getCurrenSubject();

    void setCurrenSubject(ILocaleString currenSubject);
}
