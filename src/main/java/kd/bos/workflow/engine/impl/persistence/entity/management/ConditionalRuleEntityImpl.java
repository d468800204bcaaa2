/*
 * Adds the process definition id and a model-key rewrite to the shared condition record, stored as
 * wf_conditionalrule.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.DuplicateModel;
import kd.bos.workflow.engine.WfUtils;

/**
 * Keeps a condition in the wrapped wf_conditionalrule record.
 */
public class ConditionalRuleEntityImpl extends BaseConditionalRuleEntityImpl implements ConditionalRuleEntity {

    private static final long serialVersionUID = 1L;

    public ConditionalRuleEntityImpl() {
    }

    public ConditionalRuleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_conditionalrule";
    }

    @Override
    public ConditionalRuleEntity copy(DuplicateModel model) {
        String expression = getExpression();
        String oldKey = model.getModelKeyOld();
        // Every occurrence of the old key is replaced, e.g. expression "a.k1.b" with old key "k1"
        // and new key "k2" becomes "a.k2.b"; an empty expression or old key leaves it unchanged.
        if (WfUtils.isNotEmpty(expression) && WfUtils.isNotEmpty(oldKey)) {
            setExpression(expression.replace(oldKey, model.getModelKey()));
        }
        // Changes this rule in place and returns it, so callers that need the source rule
        // unchanged must clone first.
        return this;
    }

    @Override
    public Long getProcDefId() {
        return normalizeId(dynamicObject.getLong("procDefId"));
    }

    @Override
    public void setProcDefId(Long procDefId) {
        dynamicObject.set("procDefId", procDefId);
    }
}
