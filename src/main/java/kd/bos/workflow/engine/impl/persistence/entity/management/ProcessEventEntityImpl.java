/*
 * Binds the wf_processevent record type to an entity object and adds no properties of its own, so
 * all access goes through the inherited wrapped DynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_processevent record.
 */
public class ProcessEventEntityImpl extends AbstractEntity implements ProcessEventEntity {

    public ProcessEventEntityImpl() {
    }

    public ProcessEventEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_processevent";
    }
}
