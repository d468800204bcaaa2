package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ConditionalRuleEntity records.
 */
public interface ConditionRuleEntityManager extends EntityManager<ConditionalRuleEntity> {

}
