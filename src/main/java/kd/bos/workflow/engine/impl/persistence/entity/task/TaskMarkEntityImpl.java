/*
 * Gives a read-only view of a task mark record. The getters read number, name and value from the
 * inherited DynamicObject, with name as localized text, and no setters exist.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_taskmark record.
 */
public class TaskMarkEntityImpl extends AbstractEntity implements TaskMarkEntity {

    public TaskMarkEntityImpl() {
    }

    public TaskMarkEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The same name that TaskMarkEntityManagerImpl.getEntityName returns.
        return "wf_taskmark";
    }

    @Override
    public String getNumber() {
        return dynamicObject.getString("number");
    }

    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public String getValue() {
        // The value is read as a String, not as a number.
        return dynamicObject.getString("value");
    }
}
