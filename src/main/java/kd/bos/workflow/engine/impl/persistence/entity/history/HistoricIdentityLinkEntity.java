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

    boolean isDisplay();

    void setDisplay(Boolean display);

    void setOwnerId(Long ownerId);

    void setPriority(int priority);

    void setReadTime(Date readTime);

    void setTransferOpinion(ILocaleString transferOpinion);

    void setTrustName(ILocaleString trustName);

    void setTrustNameFormat(ILocaleString trustNameFormat);

    void setUserId(Long userId);

    void setUserName(ILocaleString userName);

    void setUserNameFormatter(ILocaleString userNameFormatter);
}
