package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_hiconditionalrulemodel record.
 */
public class HistoricConditionalRuleEntityImpl extends AbstractEntity implements HistoricConditionalRuleEntity {

        public HistoricConditionalRuleEntityImpl() {
    }

    public HistoricConditionalRuleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hiconditionalrulemodel";
    }
}
