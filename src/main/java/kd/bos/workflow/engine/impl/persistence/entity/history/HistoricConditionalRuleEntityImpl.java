/*
 * Extends the base conditional rule record with a process instance id, so a rule kept in history
 * is tied to one run and is removed when the manager deletes that run's rules.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntityImpl;

/**
 * Keeps every property in the wrapped wf_hiconditionalrulemodel record.
 */
public class HistoricConditionalRuleEntityImpl extends BaseConditionalRuleEntityImpl implements HistoricConditionalRuleEntity {

    public HistoricConditionalRuleEntityImpl() {
    }

    public HistoricConditionalRuleEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hiconditionalrulemodel";
    }

    @Override
    public Long getProcessInstanceId() {
        // Read through normalizeId like the other ids, from the same key that the manager's delete
        // filter uses.
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }
}
