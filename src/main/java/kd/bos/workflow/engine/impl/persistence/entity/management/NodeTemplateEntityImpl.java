/*
 * Wraps a wf_nodetemplate DynamicObject and only names its record type. It adds no typed
 * accessors, so callers reach the record through the base class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_nodetemplate record.
 */
public class NodeTemplateEntityImpl extends AbstractEntity implements NodeTemplateEntity {

    public NodeTemplateEntityImpl() {
    }

    public NodeTemplateEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_nodetemplate";
    }
}
