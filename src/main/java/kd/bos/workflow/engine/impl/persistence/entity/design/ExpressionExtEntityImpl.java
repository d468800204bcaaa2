/*
 * Binds the ExpressionExtEntity contract to the wf_expressionext type name; it adds no typed
 * accessors, so its fields are reached only through what AbstractEntity offers.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_expressionext record.
 */
public class ExpressionExtEntityImpl extends AbstractEntity implements ExpressionExtEntity {

    public ExpressionExtEntityImpl() {
    }

    /**
     * Wraps a record that was already loaded.
     */
    public ExpressionExtEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_expressionext";
    }
}
