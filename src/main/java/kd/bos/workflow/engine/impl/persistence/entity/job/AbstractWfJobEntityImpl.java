/*
 * Maps every property of a workflow job onto a named property of a wrapped DynamicObject, so
 * reading or writing the job is reading or writing that record. Subclasses choose the record type:
 * either they pass in an existing record or they call initDynamicObject with a type name. The id
 * getters, and also getDuration, pass the stored long through normalizeId, while every setter
 * stores the value as given. getPersistentState builds a snapshot of a fixed subset of the fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps a job in the wrapped record of its job entity (wf_job, wf_timerjob, wf_deadletterjob, ...).
 */
public abstract class AbstractWfJobEntityImpl extends AbstractEntity implements AbstractWfJobEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Sets no record; every accessor dereferences dynamicObject, so a record must be in place
     * before any of them is used.
     */
    protected AbstractWfJobEntityImpl() {
    }

    /**
     * Wraps an existing record, so the accessors read and write that record directly.
     */
    protected AbstractWfJobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /** A new record of the named job entity, for the subclasses that choose it at creation. */
    protected void initDynamicObject(String dynObjTypeName) {
        // Replaces any record the instance already held, so values set before this call are lost;
        // call it before any setter.
        dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(dynObjTypeName));
    }

    @Override
    public Object getPersistentState() {
        // Builds a new map on each call from seven fields only. Fields such as executor, success,
        // endTime or duration never appear in it.
        Map<String, Object> state = new HashMap<>();
        state.put("retries", getRetries());
        state.put("duedate", getDuedate());
        state.put("exceptionMessage", getExceptionMessage());
        state.put("jobHandlerConfiguration", getJobHandlerConfiguration());
        state.put("state", getState());
        state.put("lockOwnerId", getLockOwnerId());
        state.put("lockExpirationTime", getLockExpirationTime());
        return state;
    }

    @Override
    public Long getProcessInstanceId() {
        // Read through normalizeId, whereas setProcessInstanceId below stores the raw value.
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long value) {
        dynamicObject.set("processInstanceId", value);
    }

    @Override
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public void setProcessDefinitionId(Long value) {
        dynamicObject.set("processDefinitionId", value);
    }

    @Override
    public String getBusinessKey() {
        // Each string is the property name in the job entity's metadata. A renamed property must
        // be renamed here too, or the getter and setter will no longer meet the record's field.
        return dynamicObject.getString("businessKey");
    }

    @Override
    public void setBusinessKey(String value) {
        dynamicObject.set("businessKey", value);
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public void setEntityNumber(String value) {
        dynamicObject.set("entityNumber", value);
    }

    @Override
    public String getElementId() {
        return dynamicObject.getString("elementId");
    }

    @Override
    public void setElementId(String value) {
        dynamicObject.set("elementId", value);
    }

    @Override
    public String getJobHandlerType() {
        return dynamicObject.getString("jobHandlerType");
    }

    @Override
    public void setJobHandlerType(String value) {
        dynamicObject.set("jobHandlerType", value);
    }

    @Override
    public String getJobHandlerConfiguration() {
        return dynamicObject.getString("jobHandlerConfiguration");
    }

    @Override
    public void setJobHandlerConfiguration(String value) {
        dynamicObject.set("jobHandlerConfiguration", value);
    }

    @Override
    public Long getSrcJobId() {
        // 0 when the job copies no other job (callers unbox and compare with 0)
        return dynamicObject.getLong("srcJobId");
    }

    @Override
    public void setSrcJobId(Long value) {
        dynamicObject.set("srcJobId", value);
    }

    @Override
    public String getExceptionMessage() {
        return dynamicObject.getString("exceptionMessage");
    }

    @Override
    public void setExceptionMessage(String value) {
        dynamicObject.set("exceptionMessage", value);
    }

    @Override
    public String getJobType() {
        return dynamicObject.getString("jobType");
    }

    @Override
    public void setJobType(String value) {
        dynamicObject.set("jobType", value);
    }

    @Override
    public boolean isExclusive() {
        // A primitive boolean, so callers cannot tell an unset flag from false.
        return dynamicObject.getBoolean("exclusive");
    }

    @Override
    public void setExclusive(boolean value) {
        dynamicObject.set("exclusive", value);
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public void setExecutionId(Long value) {
        dynamicObject.set("executionId", value);
    }

    @Override
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

    @Override
    public void setOperation(String value) {
        dynamicObject.set("operation", value);
    }

    @Override
    public Date getDuedate() {
        return dynamicObject.getDate("duedate");
    }

    @Override
    public void setDuedate(Date value) {
        dynamicObject.set("duedate", value);
    }

    @Override
    public String getRepeat() {
        return dynamicObject.getString("repeat");
    }

    @Override
    public void setRepeat(String value) {
        dynamicObject.set("repeat", value);
    }

    @Override
    public Integer getRetries() {
        // Read with getInt and boxed into the Integer the interface declares.
        return dynamicObject.getInt("retries");
    }

    @Override
    public void setRetries(Integer value) {
        dynamicObject.set("retries", value);
    }

    @Override
    public String getRootTraceNo() {
        return dynamicObject.getString("rootTraceNo");
    }

    @Override
    public void setRootTraceNo(String value) {
        dynamicObject.set("rootTraceNo", value);
    }

    @Override
    public String getBizTraceNo() {
        return dynamicObject.getString("bizTraceNo");
    }

    @Override
    public void setBizTraceNo(String value) {
        dynamicObject.set("bizTraceNo", value);
    }

    @Override
    public String getLockOwnerId() {
        return dynamicObject.getString("lockOwnerId");
    }

    @Override
    public void setLockOwnerId(String value) {
        dynamicObject.set("lockOwnerId", value);
    }

    @Override
    public Date getLockExpirationTime() {
        return dynamicObject.getDate("lockExpirationTime");
    }

    @Override
    public void setLockExpirationTime(Date value) {
        dynamicObject.set("lockExpirationTime", value);
    }

    @Override
    public String getExecutor() {
        return dynamicObject.getString("executor");
    }

    @Override
    public void setExecutor(String value) {
        dynamicObject.set("executor", value);
    }

    @Override
    public boolean isSuccess() {
        return dynamicObject.getBoolean("success");
    }

    @Override
    public void setSuccess(boolean value) {
        dynamicObject.set("success", value);
    }

    @Override
    public Date getEndTime() {
        return dynamicObject.getDate("endTime");
    }

    @Override
    public void setEndTime(Date value) {
        dynamicObject.set("endTime", value);
    }

    @Override
    public Long getDuration() {
        // A duration, but it goes through the same normalizeId step as the id getters.
        return normalizeId(dynamicObject.getLong("duration"));
    }

    @Override
    public void setDuration(Long value) {
        dynamicObject.set("duration", value);
    }

    @Override
    public String getState() {
        return dynamicObject.getString("state");
    }

    @Override
    public void setState(String value) {
        dynamicObject.set("state", value);
    }

    @Override
    public String getSource() {
        return dynamicObject.getString("source");
    }

    @Override
    public void setSource(String value) {
        // Like every setter here, this only changes the record in memory; storing it is the job of
        // the entity managers.
        dynamicObject.set("source", value);
    }
}
