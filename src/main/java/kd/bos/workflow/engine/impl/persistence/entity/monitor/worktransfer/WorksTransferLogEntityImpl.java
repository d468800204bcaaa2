/*
 * Wraps a wf_workstransferlog record, mapping each accessor onto the DynamicObject property of the
 * same name. The setters fill a new log row field by field, and the getters serve reads of a
 * stored row, with the two numeric ids passed through normalizeId and names kept as locale
 * strings.
 */
package kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_workstransferlog record.
 */
public class WorksTransferLogEntityImpl extends AbstractEntity implements WorksTransferLogEntity {

    public WorksTransferLogEntityImpl() {
    }

    public WorksTransferLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_workstransferlog";
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public ILocaleString getActivityName() {
        // Returns the ILocaleString as stored, unlike RoleEntityImpl.getName_2, which resolves it
        // to a single value. getName works the same way.
        return dynamicObject.getLocaleString("activityName");
    }

    @Override
    public String getNewAuditorId() {
        // Returns a String, not a Long like origAuditorId, so it can hold what the manager
        // receives as newAuditorIds; this class does not parse it.
        return dynamicObject.getString("newAuditorId");
    }

    @Override
    public Long getOrigAuditorId() {
        // The long read from the record goes through normalizeId, as does processInstanceId below.
        return normalizeId(dynamicObject.getLong("origAuditorId"));
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityName", activityName);
    }

    @Override
    public void setBatchNoMsg(ILocaleString batchNoMsg) {
        // batchNoMsg can only be written here, because no getter reads it back.
        dynamicObject.set("batchNoMsg", batchNoMsg);
    }

    @Override
    public void setCreatorId(Long creatorId) {
        // The caller must set creatorId and modifierId explicitly, because this class fills in
        // neither.
        dynamicObject.set("creatorId", creatorId);
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierId", modifierId);
    }

    @Override
    public void setNewAuditorId(String newAuditorId) {
        dynamicObject.set("newAuditorId", newAuditorId);
    }

    @Override
    public void setNewAuditorName(ILocaleString newAuditorName) {
        dynamicObject.set("newAuditorName", newAuditorName);
    }

    @Override
    public void setOrigAuditorId(Long origAuditorId) {
        dynamicObject.set("origAuditorId", origAuditorId);
    }

    @Override
    public void setOrigAuditorName(ILocaleString origAuditorName) {
        dynamicObject.set("origAuditorName", origAuditorName);
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        // processDefinitionId is write-only here, like roleId, taskId and type: none of them has a
        // getter on this class.
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setRoleId(Long roleId) {
        dynamicObject.set("roleId", roleId);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public String getBillNo() {
        // billNo, number and name can all be both read and written, unlike most fields here.
        return dynamicObject.getString("billNo");
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billNo", billNo);
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    public String getProcVersion() {
        // procVersion is kept as a String, not as a number.
        return dynamicObject.getString("procVersion");
    }

    @Override
    public void setProcVersion(String procVersion) {
        dynamicObject.set("procVersion", procVersion);
    }
}
