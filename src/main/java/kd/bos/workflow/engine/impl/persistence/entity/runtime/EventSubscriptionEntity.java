/*
 * Read view of one event subscription record: which event, of which type, at which activity, for
 * which execution, definition and process instance; only the trace number and the configuration
 * can be changed through it.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_eventsubscription.
 */
public interface EventSubscriptionEntity extends Entity {

    String getActivityId();

    String getEventName();

    String getEventType();

    Long getExecutionId();

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);

    String getConfiguration();

    void setConfiguration(String configuration);
}
