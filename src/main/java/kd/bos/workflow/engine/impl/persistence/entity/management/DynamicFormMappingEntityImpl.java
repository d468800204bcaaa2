/*
 * Backs the mapping entity with a wrapped DynamicObject. It names the record type for the
 * persistence layer and reads the dynamicFormNumber reference from that object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_dynamicformmapping record.
 */
public class DynamicFormMappingEntityImpl extends AbstractEntity implements DynamicFormMappingEntity {

    public DynamicFormMappingEntityImpl() {
    }

    public DynamicFormMappingEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_dynamicformmapping";
    }

    @Override
    public DynamicObject getDynamicFormNumber() {
        // The property holds a reference, so the linked record is returned rather than a plain
        // number string.
        return dynamicObject.getDynamicObject("dynamicFormNumber");
    }
}
