/*
 * Backs the conversion interface with a DynamicObject of type bpm_execonversion, reading and
 * writing each property by name. The source and target bills are each given by an entity number
 * and a business key, and the two ids are passed through normalizeId.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped bpm_execonversion record.
 */
public class ExeConversionEntityImpl extends AbstractEntity implements ExeConversionEntity {

    public ExeConversionEntityImpl() {
    }

    public ExeConversionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "bpm_execonversion";
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public String getSrcBusinesskey() {
        return dynamicObject.getString("srcBusinesskey");
    }

    @Override
    public String getSrcEntityNumber() {
        return dynamicObject.getString("srcEntityNumber");
    }

    @Override
    public Long getSrcExecutionId() {
        // Read as a long and passed through normalizeId, like getProcessInstanceId below.
        return normalizeId(dynamicObject.getLong("srcExecutionId"));
    }

    @Override
    public String getTagBusinesskey() {
        return dynamicObject.getString("tagBusinesskey");
    }

    @Override
    public String getTagEntityNumber() {
        return dynamicObject.getString("tagEntityNumber");
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        // This is the only setter, so the process instance is the one property that can be filled
        // in after the record is built.
        dynamicObject.set("processInstanceId", processInstanceId);
    }
}
