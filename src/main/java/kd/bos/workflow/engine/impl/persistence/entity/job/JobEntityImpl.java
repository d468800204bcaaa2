package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_job record.
 */
public class JobEntityImpl extends AbstractEntity implements JobEntity {

    protected ExecutionEntity execution;

    protected RepeatJobModel repeatJobModel;

    public JobEntityImpl() {
    }

    public JobEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_job";
    }

    @Override
    public String getAppNumForSubApp() {
        return dynamicObject.getString("appNumForSubApp");
    }

    @Override
    public String getBizTraceNo() {
        return dynamicObject.getString("bizTraceNo");
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public Date getDuedate() {
        return dynamicObject.getDate("duedate");
    }

    @Override
    public Long getDuration() {
        return dynamicObject.getLong("duration");
    }

    @Override
    public String getElementId() {
        return dynamicObject.getString("elementId");
    }

    @Override
    public Date getEndTime() {
        return dynamicObject.getDate("endTime");
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public String getExceptionMessage() {
        return dynamicObject.getString("exceptionMessage");
    }

    @Override
    public ExecutionEntity getExecution() {
        return execution;
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public String getExecutor() {
        return dynamicObject.getString("executor");
    }

    @Override
    public String getJobHandlerConfiguration() {
        return dynamicObject.getString("jobHandlerConfiguration");
    }

    @Override
    public String getJobHandlerType() {
        return dynamicObject.getString("jobHandlerType");
    }

    @Override
    public String getJobType() {
        return dynamicObject.getString("jobType");
    }

    @Override
    public Date getLockExpirationTime() {
        return dynamicObject.getDate("lockExpirationTime");
    }

    @Override
    public String getLockOwnerId() {
        return dynamicObject.getString("lockOwnerId");
    }

    @Override
    public String getOperation() {
        return dynamicObject.getString("operation");
    }

    @Override
    public long getOrgUnitId() {
        return dynamicObject.getLong("orgUnitId");
    }

    @Override
    public String getOrgViewId() {
        return dynamicObject.getString("orgViewId");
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
    public String getRepeat() {
        return dynamicObject.getString("repeat");
    }

    @Override
    public RepeatJobModel getRepeatJobModel() {
        return repeatJobModel;
    }

    @Override
    public Integer getRetries() {
        return dynamicObject.getInt("retries");
    }

    @Override
    public Long getRootJobId() {
        return normalizeId(dynamicObject.getLong("rootJobId"));
    }

    @Override
    public String getRootTraceNo() {
        return dynamicObject.getString("rootTraceNo");
    }

    @Override
    public String getSource() {
        return dynamicObject.getString("source");
    }

    @Override
    public Long getSrcJobId() {
        return normalizeId(dynamicObject.getLong("srcJobId"));
    }

    @Override
    public String getState() {
        return dynamicObject.getString("state");
    }

    @Override
    public boolean isSuccess() {
        return dynamicObject.getBoolean("success");
    }

    @Override
    public void setAppNumForSubApp(String appNumForSubApp) {
        dynamicObject.set("appNumForSubApp", appNumForSubApp);
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set("bizTraceNo", bizTraceNo);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public void setDuedate(Date duedate) {
        dynamicObject.set("duedate", duedate);
    }

    @Override
    public void setDuration(Long duration) {
        dynamicObject.set("duration", duration);
    }

    @Override
    public void setElementId(String elementId) {
        dynamicObject.set("elementId", elementId);
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endTime", endTime);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    public void setExceptionMessage(String exceptionMessage) {
        dynamicObject.set("exceptionMessage", exceptionMessage);
    }

    @Override
    public void setExclusive(boolean exclusive) {
        dynamicObject.set("exclusive", exclusive);
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public void setExecutor(String executor) {
        dynamicObject.set("executor", executor);
    }

    @Override
    public void setJobHandlerConfiguration(String jobHandlerConfiguration) {
        dynamicObject.set("jobHandlerConfiguration", jobHandlerConfiguration);
    }

    @Override
    public void setJobHandlerType(String jobHandlerType) {
        dynamicObject.set("jobHandlerType", jobHandlerType);
    }

    @Override
    public void setJobType(String jobType) {
        dynamicObject.set("jobType", jobType);
    }

    @Override
    public void setLockOwnerId(String lockOwnerId) {
        dynamicObject.set("lockOwnerId", lockOwnerId);
    }

    @Override
    public void setOperation(String operation) {
        dynamicObject.set("operation", operation);
    }

    @Override
    public void setOrgUnitId(long orgUnitId) {
        dynamicObject.set("orgUnitId", orgUnitId);
    }

    @Override
    public void setOrgViewId(String orgViewId) {
        dynamicObject.set("orgViewId", orgViewId);
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setRepeat(String repeat) {
        dynamicObject.set("repeat", repeat);
    }

    @Override
    public void setRetries(Integer retries) {
        dynamicObject.set("retries", retries);
    }

    @Override
    public void setRootJobId(Long rootJobId) {
        dynamicObject.set("rootJobId", rootJobId);
    }

    @Override
    public void setRootTraceNo(String rootTraceNo) {
        dynamicObject.set("rootTraceNo", rootTraceNo);
    }

    @Override
    public void setSource(String source) {
        dynamicObject.set("source", source);
    }

    @Override
    public void setSrcJobId(Long srcJobId) {
        dynamicObject.set("srcJobId", srcJobId);
    }

    @Override
    public void setState(String state) {
        dynamicObject.set("state", state);
    }

    @Override
    public void setSuccess(Boolean success) {
        dynamicObject.set("success", success);
    }
}
