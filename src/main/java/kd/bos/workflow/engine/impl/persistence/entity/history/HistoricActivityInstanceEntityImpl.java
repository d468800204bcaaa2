/*
 * Implements the historic activity instance record as a thin layer over the DynamicObject
 * inherited from AbstractEntity. Each getter reads one named property and each setter writes one,
 * and no property is computed from another. Id getters pass the stored long through normalizeId,
 * while strings, locale strings and dates come back as stored. The same keys, such as
 * processInstanceId, activityId, taskId and createDate, appear in the filters of
 * HistoricActivityInstanceEntityManagerImpl, so renaming a key here needs the same rename there.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_hiactinst record.
 */
public class HistoricActivityInstanceEntityImpl extends AbstractEntity implements HistoricActivityInstanceEntity {


    public HistoricActivityInstanceEntityImpl() {
    }

    public HistoricActivityInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Same name as the manager's getEntityName.
     */
    @Override
    public String getDynObjTypeName() {
        return "wf_hiactinst";
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    /**
     * Locale strings come from getLocaleString and are returned as an ILocaleString rather than a
     * plain String.
     */
    @Override
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityName");
    }

    @Override
    public String getActivityType() {
        return dynamicObject.getString("activityType");
    }

    /**
     * assignee is a locale string kept apart from assigneeId, and setting one does not change the
     * other.
     */
    @Override
    public ILocaleString getAssignee() {
        return dynamicObject.getLocaleString("assignee");
    }

    /**
     * Each Long getter in this class goes through normalizeId, so callers see the normalized value
     * rather than the raw stored long.
     */
    @Override
    public Long getAssigneeId() {
        return normalizeId(dynamicObject.getLong("assigneeId"));
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public Long getCalledProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("calledProcessInstanceId"));
    }

    /**
     * Reads back whatever Date setEndTime last stored, or the value the record was loaded with.
     */
    @Override
    public Date getEndTime() {
        return dynamicObject.getDate("endTime");
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public String getExecutionType() {
        return dynamicObject.getString("executionType");
    }

    /**
     * This class never writes forkPath or joinFlag, because it has no setters for them; their
     * values come from the wrapped record.
     */
    @Override
    public String getForkPath() {
        return dynamicObject.getString("forkPath");
    }

    @Override
    public String getJoinFlag() {
        return dynamicObject.getString("joinFlag");
    }

    /**
     * parentTaskId is read-only here and is a different property from yzjAuditParentTaskId.
     */
    @Override
    public Long getParentTaskId() {
        return normalizeId(dynamicObject.getLong("parentTaskId"));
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
    public Long getSourceElementId() {
        return normalizeId(dynamicObject.getLong("sourceElementId"));
    }

    @Override
    public Long getTargetElementId() {
        return normalizeId(dynamicObject.getLong("targetElementId"));
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    /**
     * Callers must pass a value, because a primitive parameter gives no way to store null through
     * this setter.
     */
    @Override
    public void setAssigneeId(long assigneeId) {
        dynamicObject.set("assigneeId", assigneeId);
    }

    @Override
    public void setCalledProcessInstanceId(Long calledProcessInstanceId) {
        dynamicObject.set("calledProcessInstanceId", calledProcessInstanceId);
    }

    /**
     * Stored as given, in milliseconds; neither duration is read back by this class.
     */
    @Override
    public void setDurationInMillis(long durationInMillis) {
        dynamicObject.set("durationInMillis", durationInMillis);
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endTime", endTime);
    }

    /**
     * Kept as a separate property from durationInMillis; the two are written independently, and
     * this class never relates them.
     */
    @Override
    public void setRealDurationInMillis(long realDurationInMillis) {
        dynamicObject.set("realDurationInMillis", realDurationInMillis);
    }

    @Override
    public void setTargetElementId(Long targetElementId) {
        dynamicObject.set("targetElementId", targetElementId);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    /**
     * yzjAuditParentTaskId is an id of its own and is read through normalizeId like the other ids.
     */
    @Override
    public Long getYzjAuditParentTaskId() {
        return normalizeId(dynamicObject.getLong("yzjAuditParentTaskId"));
    }

    @Override
    public void setYzjAuditParentTaskId(Long yzjAuditParentTaskId) {
        dynamicObject.set("yzjAuditParentTaskId", yzjAuditParentTaskId);
    }

    /**
     * createDate is the column the manager sorts on, ascending or descending, to put the earliest
     * or the latest activity first.
     */
    @Override
    public Date getCreateDate() {
        return dynamicObject.getDate("createDate");
    }

    @Override
    public void setCreateDate(Date createDate) {
        dynamicObject.set("createDate", createDate);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setExecutionType(String executionType) {
        dynamicObject.set("executionType", executionType);
    }

    @Override
    public void setSourceElementId(Long sourceElementId) {
        dynamicObject.set("sourceElementId", sourceElementId);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    public void setActivityType(String activityType) {
        dynamicObject.set("activityType", activityType);
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }
}
