package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped BaseConditionalRuleEntity record.
 */
public class BaseConditionalRuleEntityImpl extends AbstractEntity implements BaseConditionalRuleEntity {

        public BaseConditionalRuleEntityImpl() {
    }

    public BaseConditionalRuleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }
}
