/*
 * Reads and writes process start configuration properties directly on the wrapped DynamicObject.
 * The enable, eventNumber and targetEntityNumber values written here are the ones
 * ProcessConfigEntityManagerImpl filters on.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_processconfig record.
 */
public class ProcessConfigEntityImpl extends AbstractEntity implements ProcessConfigEntity {

    public ProcessConfigEntityImpl() {
    }

    public ProcessConfigEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_processconfig";
    }

    @Override
    public Long getProcDefId() {
        // The raw procDefId passes through normalizeId before it is returned.
        return normalizeId(dynamicObject.getLong("procDefId"));
    }

    @Override
    public String getStartCondition() {
        return dynamicObject.getString("startCondition");
    }

    @Override
    public String getEventNumber() {
        return dynamicObject.getString("eventNumber");
    }

    @Override
    public void setEventNumber(String eventNumber) {
        dynamicObject.set("eventNumber", eventNumber);
    }

    @Override
    public String getTargetEntityNumber() {
        return dynamicObject.getString("targetEntityNumber");
    }

    @Override
    public void setTargetEntityNumber(String targetEntityNumber) {
        dynamicObject.set("targetEntityNumber", targetEntityNumber);
    }

    @Override
    public boolean isEnable() {
        // Read with getBoolean into a primitive boolean.
        return dynamicObject.getBoolean("enable");
    }

    @Override
    public void setEnable(boolean enable) {
        // Stored as a boolean, which matches the enable = true filter in
        // ProcessConfigEntityManagerImpl.
        dynamicObject.set("enable", enable);
    }
}
