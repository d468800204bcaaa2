/*
 * Maps each accessor of an activity detail to the property of the same name in the wrapped
 * wf_processinfodetail DynamicObject, so nothing is cached in the object itself. Only activityId,
 * activityType and processInfoId can be read back through this class, and the other fields are
 * write-only here.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_processinfodetail record.
 */
public class ProcessInfoDetailEntityImpl extends AbstractEntity implements ProcessInfoDetailEntity {

    public ProcessInfoDetailEntityImpl() {
    }

    public ProcessInfoDetailEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_processinfodetail";
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public String getActivityType() {
        return dynamicObject.getString("activityType");
    }

    @Override
    public void setActivityEntityId(String activityEntityId) {
        dynamicObject.set("activityEntityId", activityEntityId);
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
    public void setActivityNumber(String activityNumber) {
        dynamicObject.set("activityNumber", activityNumber);
    }

    @Override
    public void setActivityTemplateId(Long activityTemplateId) {
        dynamicObject.set("activityTemplateId", activityTemplateId);
    }

    @Override
    public void setActivityType(String activityType) {
        dynamicObject.set("activityType", activityType);
    }

    @Override
    public void setActivityTypeName(ILocaleString activityTypeName) {
        dynamicObject.set("activityTypeName", activityTypeName);
    }

    @Override
    public Long getProcessInfoId() {
        // The raw long goes through normalizeId before it is returned, and this is the key that
        // ProcessInfoEntityManagerImpl.findCustomSchemeActivities groups details by.
        return normalizeId(dynamicObject.getLong("processInfoId"));
    }

    @Override
    public void setProcessInfoId(Long processInfoId) {
        // ProcessInfoEntityManagerImpl.insert sets this to the parent's id just before it stores
        // each detail, so callers who build details need not fill it in.
        dynamicObject.set("processInfoId", processInfoId);
    }
}
