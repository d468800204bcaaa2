/*
 * Read view of a wf_dynamicformmapping record that exposes the referenced dynamic form as a
 * DynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_dynamicformmapping.
 */
public interface DynamicFormMappingEntity extends Entity {

    DynamicObject getDynamicFormNumber();
}
