package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractWfJobEntity;

/**
 * An asynchronous job of the event centre (evt_job): the dispatch of an event to its
 * subscriptions, or one subscription's service run. It keeps the fields of a workflow job; on an
 * event job the process instance id holds the event id, the process definition id the service id
 * and the execution id the subscription id.
 */
public interface EvtJobEntity extends AbstractWfJobEntity {

    String getAppNumForSubApp();

    void setAppNumForSubApp(String appNumForSubApp);

    Long getRootJobId();

    void setRootJobId(Long rootJobId);

    /** The key of the event and its bills, e.g. "E1=bill.48625.save". */
    String getBizKey();

    void setBizKey(String bizKey);

    /** The trace of the job run that raised this event; empty for an event raised by a user. */
    String getSrcTraceId();

    void setSrcTraceId(String srcTraceId);

    /** The id of the first job of the event chain. */
    Long getRootEventInstId();

    void setRootEventInstId(Long rootEventInstId);

    /** The MQ queue the job was sent through; not stored. */
    String getQueueName();

    void setQueueName(String queueName);

    Long getEventId();

    Long getServiceId();

    Long getSubscriptionId();
}
