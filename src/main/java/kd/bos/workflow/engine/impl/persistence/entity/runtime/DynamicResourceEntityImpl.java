package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_dynamicresource record.
 */
public class DynamicResourceEntityImpl extends AbstractEntity implements DynamicResourceEntity {

    public DynamicResourceEntityImpl() {
    }

    public DynamicResourceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_dynamicresource";
    }

    @Override
    public Long getActivityInstanceId() {
        return normalizeId(dynamicObject.getLong("activityInstanceId"));
    }

    @Override
    public Long getProcessDefineId() {
        return normalizeId(dynamicObject.getLong("processDefineId"));
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }
}
