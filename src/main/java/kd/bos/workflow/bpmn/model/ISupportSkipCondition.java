package kd.bos.workflow.bpmn.model;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * A node that is skipped when its skip condition holds, then left with one of its decisions.
 */
public interface ISupportSkipCondition {

    ConditionalRuleEntity getSkipCondition();

    List<DecisionOption> getDecisionOptions();
}
