package kd.bos.workflow.engine.impl.persistence.entity.task;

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
    public String getGroupRule() {
        return dynamicObject.getString("groupRule");
    }

    @Override
    public void setGroupRule(String groupRule) {
        dynamicObject.set("groupRule", groupRule);
    }
}
