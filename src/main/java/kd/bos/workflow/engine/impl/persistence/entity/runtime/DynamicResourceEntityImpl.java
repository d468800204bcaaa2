/*
 * Maps each dynamic-resource property to a key named like its accessor in the wrapped
 * DynamicObject. Every Long getter reads through normalizeId while its setter stores the argument
 * as given, and the string properties are read and written directly. When adding a field, the key
 * string in the getter and setter must agree.
 */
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
        // Must match DynamicResourceEntityManagerImpl.getEntityName, which names the same record
        // type.
        return "wf_dynamicresource";
    }

    @Override
    public Long getActivityInstanceId() {
        // Read through normalizeId; processDefineId, processInstanceId, executionId, taskId and
        // ownerId follow the same path.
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
        // Writes the boxed value directly, so a null argument is handed to DynamicObject.set as
        // is.
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setActivityInstanceId(Long activityInstanceId) {
        dynamicObject.set("activityInstanceId", activityInstanceId);
    }

    @Override
    public void setProcessDefineId(Long processDefineId) {
        dynamicObject.set("processDefineId", processDefineId);
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public String getName() {
        return dynamicObject.getString("name");
    }

    @Override
    public void setName(String name) {
        dynamicObject.set("name", name);
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public String getActivityId() {
        // activityId is a string key rather than a long, so unlike the other ids it skips
        // normalizeId.
        return dynamicObject.getString("activityId");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong("ownerId"));
    }

    @Override
    public void setOwnerId(Long ownerId) {
        // Setters here do no checking; any Long, including null, is written.
        dynamicObject.set("ownerId", ownerId);
    }

    @Override
    public String getContent() {
        // Read back exactly as stored, with no length or format check in this class.
        return dynamicObject.getString("content");
    }

    @Override
    public void setContent(String content) {
        dynamicObject.set("content", content);
    }
}
