/*
 * Wraps a dynamic object and writes the operation parameters into it under the operateparams
 * property.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped TaskCenterOperationMetaEntity record.
 */
public class TaskCenterOperationMetaEntityImpl extends AbstractEntity implements TaskCenterOperationMetaEntity {

    public TaskCenterOperationMetaEntityImpl() {
    }

    public TaskCenterOperationMetaEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public void setOperateparams(String operateparams) {
        // The value is stored as the string given; nothing here parses it.
        dynamicObject.set("operateparams", operateparams);
    }
}
