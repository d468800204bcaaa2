package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.bpmn.model.DuplicateModel;

/**
 * A condition of a process model element (wf_conditionalrule).
 */
public interface ConditionalRuleEntity extends BaseConditionalRuleEntity {

    /** Rewrites the old model key in the expression to the new one, for a copied model. */
    ConditionalRuleEntity copy(DuplicateModel model);

    Long getProcDefId();

    void setProcDefId(Long procDefId);
}
