/*
 * Stores and reads each duration-detail property under a same-named key in the wrapped
 * DynamicObject, one setter per getter. The two id getters and the duration getter pass the stored
 * long through normalizeId, while every setter writes its argument unchanged, so what those
 * getters return depends on normalizeId and not only on what was set.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_durationdetail record.
 */
public class DurationDetailEntityImpl extends AbstractEntity implements DurationDetailEntity {

    public DurationDetailEntityImpl() {
    }

    public DurationDetailEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Must match the entity name returned by DurationDetailEntityManagerImpl.
        return "wf_durationdetail";
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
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
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public Long getDuration() {
        // Read through normalizeId like the id fields;
        // getSuspendDurationForUndoSuspendedByProcInstId treats a null result as zero.
        return normalizeId(dynamicObject.getLong("duration"));
    }

    @Override
    public void setDuration(Long duration) {
        dynamicObject.set("duration", duration);
    }

    @Override
    public boolean isUndo() {
        // Records with this flag false are the ones summed by
        // getSuspendDurationForUndoSuspendedByProcInstId.
        return dynamicObject.getBoolean("undo");
    }

    @Override
    public void setUndo(boolean undo) {
        dynamicObject.set("undo", undo);
    }
}
