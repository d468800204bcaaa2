package kd.bos.bec.engine.devops.rule.persistent;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A devops rule of the event centre (evt_rule): when a subscription fails or runs too long often
 * enough, the rule marks it with its deal option.
 */
public interface EvtRuleEntity extends Entity {
}
