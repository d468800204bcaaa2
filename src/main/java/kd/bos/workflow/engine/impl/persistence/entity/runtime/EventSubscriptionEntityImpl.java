/*
 * Backs the event subscription interface with a DynamicObject of type wf_eventsubscription: each
 * getter reads and each setter writes one property of that object by name, and the class adds no
 * fields of its own. The three id getters read the stored long and pass it through normalizeId, as
 * the other entity classes here do.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_eventsubscription record.
 */
public class EventSubscriptionEntityImpl extends AbstractEntity implements EventSubscriptionEntity {

    public EventSubscriptionEntityImpl() {
    }

    public EventSubscriptionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The same type name that EventSubscriptionEntityManagerImpl returns from getEntityName,
        // so the wrapped records and the manager's entity agree.
        return "wf_eventsubscription";
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public String getEventName() {
        return dynamicObject.getString("eventName");
    }

    @Override
    public String getEventType() {
        return dynamicObject.getString("eventType");
    }

    @Override
    public Long getExecutionId() {
        // Read as a long and passed through normalizeId, the same path the process definition and
        // process instance ids take below.
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public String getBizTraceNo() {
        return dynamicObject.getString("bizTraceNo");
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        // Writes under the same key that getBizTraceNo reads, so the new value shows through the
        // getter at once.
        dynamicObject.set("bizTraceNo", bizTraceNo);
    }

    @Override
    public String getConfiguration() {
        return dynamicObject.getString("configuration");
    }

    @Override
    public void setConfiguration(String configuration) {
        dynamicObject.set("configuration", configuration);
    }
}
