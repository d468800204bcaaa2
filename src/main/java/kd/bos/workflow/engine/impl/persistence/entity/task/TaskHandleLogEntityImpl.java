/*
 * Exposes the fields of one task handling log record as typed getters and setters, each of which
 * reads or writes a single named property of the DynamicObject held by AbstractEntity. The
 * property strings used here must therefore match the field names of the entity type returned by
 * getDynObjTypeName. The id getters for assignee, owner, task, process instance and process
 * definition pass the stored long through normalizeId before returning it, while getDelegateId
 * returns the stored value directly. Setters write the given value without any check or
 * conversion.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_taskhandlelog record.
 */
public class TaskHandleLogEntityImpl extends AbstractEntity implements TaskHandleLogEntity {

    /**
     * Creates the entity without a record argument; the accessors below then work on whatever
     * dynamicObject AbstractEntity's no-argument constructor provides.
     */
    public TaskHandleLogEntityImpl() {
    }

    /**
     * Wraps an existing record; the accessors below read and write that record's properties
     * through the inherited dynamicObject.
     */
    public TaskHandleLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The entity type of the wrapped record; every property name used by the accessors in this
        // class belongs to this type.
        return "wf_taskhandlelog";
    }

    @Override
    public ILocaleString getAssignee() {
        // Returns the multi-language assignee value; the assignee's numeric id is a separate
        // property, read by getAssigneeid.
        return dynamicObject.getLocaleString("assignee");
    }

    @Override
    public ILocaleString getAssigneeFormat() {
        // A second multi-language assignee value stored beside assignee; each one has its own
        // setter and is written independently.
        return dynamicObject.getLocaleString("assigneeFormat");
    }

    @Override
    public Long getAssigneeid() {
        // Hands the stored long to normalizeId before returning it; every id getter here does the
        // same except getDelegateId.
        return normalizeId(dynamicObject.getLong("assigneeid"));
    }

    @Override
    public Long getDelegateId() {
        // 0 when the transfer comes from no delegation (callers compare with 0L)
        return dynamicObject.getLong("delegateId");
    }

    @Override
    public boolean getIsadminforward() {
        // Returned as a primitive boolean, unlike the boxed Long ids.
        return dynamicObject.getBoolean("isadminforward");
    }

    @Override
    public ILocaleString getNote() {
        return dynamicObject.getLocaleString("note");
    }

    @Override
    public ILocaleString getOpinion() {
        return dynamicObject.getLocaleString("opinion");
    }

    @Override
    public String getOriginalParticipant() {
        // Stored as plain text, not as a multi-language value like assignee and owner.
        return dynamicObject.getString("originalParticipant");
    }

    @Override
    public ILocaleString getOwner() {
        return dynamicObject.getLocaleString("owner");
    }

    @Override
    public ILocaleString getOwnerFormat() {
        return dynamicObject.getLocaleString("ownerFormat");
    }

    @Override
    public Long getOwnerId() {
        // Like getAssigneeid, the stored long goes through normalizeId before it is returned.
        return normalizeId(dynamicObject.getLong("ownerId"));
    }

    @Override
    public String getScenes() {
        // No setter for scenes is defined in this class, so here it can only be read.
        return dynamicObject.getString("scenes");
    }

    @Override
    public Long getTaskId() {
        // The task id also goes through normalizeId; setTaskId stores the given Long as is.
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public String getTerminalWay() {
        return dynamicObject.getString("terminalWay");
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set("assignee", assignee);
    }

    @Override
    public void setAssigneeFormat(ILocaleString assigneeFormat) {
        dynamicObject.set("assigneeFormat", assigneeFormat);
    }

    @Override
    public void setAssigneeid(Long assigneeid) {
        dynamicObject.set("assigneeid", assigneeid);
    }

    @Override
    public void setIsadminforward(boolean isadminforward) {
        dynamicObject.set("isadminforward", isadminforward);
    }

    @Override
    public void setNote(ILocaleString note) {
        dynamicObject.set("note", note);
    }

    @Override
    public void setOpinion(ILocaleString opinion) {
        dynamicObject.set("opinion", opinion);
    }

    @Override
    public void setOriginalParticipant(String originalParticipant) {
        dynamicObject.set("originalParticipant", originalParticipant);
    }

    @Override
    public void setOwner(ILocaleString owner) {
        dynamicObject.set("owner", owner);
    }

    @Override
    public void setOwnerFormat(ILocaleString ownerFormat) {
        dynamicObject.set("ownerFormat", ownerFormat);
    }

    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set("ownerId", ownerId);
    }

    @Override
    public void setSubscribe(Boolean subscribe) {
        // Writes subscribe as a boxed Boolean; this class defines no getter for it.
        dynamicObject.set("subscribe", subscribe);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public Long getProcessInstanceId() {
        // Read through normalizeId, like the other id getters.
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setTerminalWay(String terminalWay) {
        dynamicObject.set("terminalWay", terminalWay);
    }

    @Override
    public String getTaskState() {
        return dynamicObject.getString("taskState");
    }

    @Override
    public void setTaskState(String taskState) {
        dynamicObject.set("taskState", taskState);
    }

    @Override
    public Date getEndTime() {
        // Returned as the record's Date value; setEndTime stores the given Date unchanged.
        return dynamicObject.getDate("endTime");
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endTime", endTime);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public Long getProcessDefinitionId() {
        // The process definition id is read through normalizeId, like the other id getters.
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public String getBillNo() {
        return dynamicObject.getString("billNo");
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billNo", billNo);
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    @Override
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityName");
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityName", activityName);
    }

    @Override
    public void setDelegateId(Long delegateId) {
        // The value stored here is what getDelegateId returns unchanged, since that getter
        // bypasses normalizeId.
        dynamicObject.set("delegateId", delegateId);
    }
}
