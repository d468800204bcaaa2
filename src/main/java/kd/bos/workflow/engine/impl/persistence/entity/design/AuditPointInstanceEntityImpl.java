/*
 * Maps the task id of a wf_auditpointinstance record onto the wrapped dynamic object, reading and
 * writing the "taskId" property directly.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_auditpointinstance record.
 */
public class AuditPointInstanceEntityImpl extends AbstractEntity implements AuditPointInstanceEntity {

    public AuditPointInstanceEntityImpl() {
    }

    public AuditPointInstanceEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_auditpointinstance";
    }

    @Override
    public Long getTaskId() {
        // The stored long is passed through the inherited normalizeId before it is returned, while
        // setTaskId writes its argument without that step.
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }
}
