/*
 * Declares the write side of a detail log record: setters for process, activity, business key,
 * channel, message and type fields, plus activityName, the one property that can also be read
 * back.
 */
package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_detaillog.
 */
public interface DetailLogEntity extends Entity {

    void setActivityId(String activityId);

    void setBusinessKey(String businessKey);

    void setChannel(String channel);

    void setMessageId(Long messageId);

    void setEntityNumber(String entityNumber);

    void setProcDefId(Long procDefId);

    void setProcInstId(Long procInstId);

    void setType(String type);

    ILocaleString getActivityName();

    void setActivityName(ILocaleString activityName);
}
