/*
 * Maps each accessor of PreComputorInstanceEntity onto one named property of the wrapped
 * wf_precomputorinstance dynamic object, so reads and writes go straight to that record with no
 * cached copy. Id-valued getters pass the stored long through normalizeId, locale names come back
 * as ILocaleString, and the result rows are a collection property of the same record.
 * PreComputorInstanceEntityManagerImpl names the same type and reports this class as its managed
 * entity class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_precomputorinstance record.
 */
public class PreComputorInstanceEntityImpl extends AbstractEntity implements PreComputorInstanceEntity {

    public PreComputorInstanceEntityImpl() {
    }

    /**
     * Wraps an existing record; every getter and setter below works on this object, so a change
     * shows in the record at once.
     */
    public PreComputorInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The same name that PreComputorInstanceEntityManagerImpl.getEntityName returns.
        return "wf_precomputorinstance";
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityName");
    }

    @Override
    public String getBillNo() {
        return dynamicObject.getString("billNo");
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public ILocaleString getEntryAuditName() {
        return dynamicObject.getLocaleString("entryAuditName");
    }

    @Override
    public String getEntryAuditNumber() {
        return dynamicObject.getString("entryAuditNumber");
    }

    @Override
    public String getEntryNodeId() {
        return dynamicObject.getString("entryNodeId");
    }

    @Override
    public ILocaleString getEntryNodeName() {
        return dynamicObject.getLocaleString("entryNodeName");
    }

    @Override
    public Long getEntryTaskId() {
        // Ids are read as long and passed through normalizeId, like the other id getters here; the
        // setters store the Long as given.
        return normalizeId(dynamicObject.getLong("entryTaskId"));
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public DynamicObjectCollection getPreComputorResult() {
        // The results are a collection property of this same record, not a separate lookup.
        return dynamicObject.getDynamicObjectCollection("preComputorResult");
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
    public Long getSchemeId() {
        return normalizeId(dynamicObject.getLong("schemeId"));
    }

    @Override
    public String getStrategy() {
        return dynamicObject.getString("strategy");
    }

    @Override
    public Boolean getValidity() {
        // getValidity and isValidity read the same validity property; this one returns it boxed.
        return dynamicObject.getBoolean("validity");
    }

    @Override
    public int getVersion() {
        // Read as int; setVersion stores it, and the manager's getMaxVersion orders records by
        // this property, highest first.
        return dynamicObject.getInt("version");
    }

    @Override
    public void setPreComputorResult(DynamicObjectCollection preComputorResult) {
        dynamicObject.set("preComputorResult", preComputorResult);
    }

    @Override
    public boolean isValidity() {
        return dynamicObject.getBoolean("validity");
    }

    @Override
    public void setValidity(boolean validity) {
        // The manager's invalidInstanceByProcInstId sets this to false on each valid record and
        // then updates that record.
        dynamicObject.set("validity", validity);
    }

    @Override
    public void setVersion(int version) {
        dynamicObject.set("version", version);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        // The manager filters on this property when it looks up, invalidates or deletes the
        // records of a process instance.
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setSchemeId(Long schemeId) {
        dynamicObject.set("schemeId", schemeId);
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public void setStrategy(String strategy) {
        dynamicObject.set("strategy", strategy);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billNo", billNo);
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    @Override
    public void setActivityName(String activityName) {
        dynamicObject.set("activityName", activityName);
    }

    @Override
    public void setEntryNodeId(String entryNodeId) {
        dynamicObject.set("entryNodeId", entryNodeId);
    }

    @Override
    public void setEntryNodeName(ILocaleString entryNodeName) {
        // The locale name is stored as the ILocaleString object given.
        dynamicObject.set("entryNodeName", entryNodeName);
    }

    @Override
    public void setEntryAuditNumber(String entryAuditNumber) {
        dynamicObject.set("entryAuditNumber", entryAuditNumber);
    }

    @Override
    public void setEntryAuditName(ILocaleString entryAuditName) {
        dynamicObject.set("entryAuditName", entryAuditName);
    }

    @Override
    public void setEntryTaskId(Long entryTaskId) {
        dynamicObject.set("entryTaskId", entryTaskId);
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }
}
