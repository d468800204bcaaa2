package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped DesignerEntity record.
 */
public class DesignerEntityImpl extends AbstractEntity implements DesignerEntity {

        public DesignerEntityImpl() {
    }

    public DesignerEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }
}
