/*
 * Extends the comment entity for wf_trdhicomment records. It adds a readable backToBack flag and
 * write-only fields for bizIdentifyKey, group id, source app, source system, sub activity name and
 * entity number.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * A record of wf_trdhicomment.
 */
public interface ThirdCommentEntity extends CommentEntity {

    boolean getBackToBack();

    void setBizIdentifyKey(String bizIdentifyKey);

    void setGroupId(String groupId);

    void setSourceApp(String sourceApp);

    void setSourceSystem(String sourceSystem);

    void setSubactivityname(String subactivityname);

    void setEntityNumber(String entityNumber);
}
