/*
 * Backs the to-do group accessors with the inherited DynamicObject, using one property key per
 * accessor, and keeps no state of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_tohandlegroup record.
 */
public class TaskToDoGroupEntityImpl extends AbstractEntity implements TaskToDoGroupEntity {

    public TaskToDoGroupEntityImpl() {
    }

    public TaskToDoGroupEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_tohandlegroup";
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
    public Long getGroupNumber() {
        // groupNumber is read as a long and passed through normalizeId, in the same way as the id
        // getters in TaskHandleLogEntityImpl.
        return normalizeId(dynamicObject.getLong("groupNumber"));
    }

    @Override
    public void setGroupNumber(Long groupNumber) {
        dynamicObject.set("groupNumber", groupNumber);
    }

    @Override
    public String getRule() {
        // This is the value that TaskToDoGroupEntityManagerImpl.getTaskToDoGroupEntityByRule
        // matches exactly.
        return dynamicObject.getString("rule");
    }

    @Override
    public void setRule(String rule) {
        dynamicObject.set("rule", rule);
    }
}
