/*
 * Reads and writes the event job fields in the wrapped record, while the event, service and
 * subscription ids are read from the inherited process instance, process definition and execution
 * ids. The queue name is the one value held in the instance itself, so it is lost whenever the
 * entity is rebuilt from its record.
 */
package kd.bos.bec.engine.persistence.job;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractWfJobEntityImpl;

/**
 * Keeps an event job in the wrapped evt_job record (or an evt_hijob record once archived).
 */
public class EvtJobEntityImpl extends AbstractWfJobEntityImpl implements EvtJobEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Held only in memory; setQueueName never touches the dynamic object.
     */
    private String queueName;

    public EvtJobEntityImpl() {
    }

    public EvtJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The name follows the wrapped record's type, and is evt_job only when no record is
        // wrapped.
        return dynamicObject != null ? dynamicObject.getDataEntityType().getName() : "evt_job";
    }

    @Override
    public String getAppNumForSubApp() {
        return dynamicObject.getString("appNumForSubApp");
    }

    @Override
    public void setAppNumForSubApp(String value) {
        dynamicObject.set("appNumForSubApp", value);
    }

    @Override
    public Long getRootJobId() {
        // Both id getters pass the raw long through normalizeId, whereas the string fields are
        // returned exactly as stored.
        return normalizeId(dynamicObject.getLong("rootJobId"));
    }

    @Override
    public void setRootJobId(Long value) {
        dynamicObject.set("rootJobId", value);
    }

    @Override
    public String getBizKey() {
        return dynamicObject.getString("bizKey");
    }

    @Override
    public void setBizKey(String value) {
        dynamicObject.set("bizKey", value);
    }

    @Override
    public String getSrcTraceId() {
        return dynamicObject.getString("srcTraceId");
    }

    @Override
    public void setSrcTraceId(String value) {
        dynamicObject.set("srcTraceId", value);
    }

    @Override
    public Long getRootEventInstId() {
        return normalizeId(dynamicObject.getLong("rootEventInstId"));
    }

    @Override
    public void setRootEventInstId(Long value) {
        dynamicObject.set("rootEventInstId", value);
    }

    @Override
    public String getQueueName() {
        return queueName;
    }

    @Override
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    @Override
    public Long getEventId() {
        // These three getters have no fields of their own, so setting the process instance,
        // process definition or execution id is how the event, service or subscription id gets
        // set.
        return getProcessInstanceId();
    }

    @Override
    public Long getServiceId() {
        return getProcessDefinitionId();
    }

    @Override
    public Long getSubscriptionId() {
        return getExecutionId();
    }
}
