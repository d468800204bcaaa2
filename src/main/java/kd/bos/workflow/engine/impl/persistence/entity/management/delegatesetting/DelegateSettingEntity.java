/*
 * Declares a mostly read-only view of a delegation setting: assignor, trustee, time window, scope,
 * status and process links. sendMsgToAssignor is the one property that can be changed.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import java.util.Date;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_delegatesetting.
 */
public interface DelegateSettingEntity extends Entity {

    Long getAssignorId();

    String getDelegateNodeId();

    Date getEndTime();

    String getEntraBillId();

    Long getProcessDefinitionId();

    String getScope();

    Date getStartTime();

    String getStatus();

    Long getTrusteeId();

    boolean isReceiveTodoTask();

    boolean isSendMsgToAssignor();

    void setSendMsgToAssignor(boolean sendMsgToAssignor);
}
