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

    public PreComputorInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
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
    public String getEntryAuditName() {
        return dynamicObject.getString("entryAuditName");
    }

    @Override
    public String getEntryAuditNumber() {
        return dynamicObject.getString("entryAuditNumber");
    }

    @Override
    public Long getEntryNodeId() {
        return normalizeId(dynamicObject.getLong("entryNodeId"));
    }

    @Override
    public String getEntryNodeName() {
        return dynamicObject.getString("entryNodeName");
    }

    @Override
    public Long getEntryTaskId() {
        return normalizeId(dynamicObject.getLong("entryTaskId"));
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public DynamicObjectCollection getPreComputorResult() {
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
    public String getValidity() {
        return dynamicObject.getString("validity");
    }

    @Override
    public String getVersion() {
        return dynamicObject.getString("version");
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
        dynamicObject.set("validity", validity);
    }

    @Override
    public void setVersion(int version) {
        dynamicObject.set("version", version);
    }
}
