package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds HistoricConditionalRuleEntity records.
 */
public interface HistoricConditionRuleInstanceEntityManager extends EntityManager<HistoricConditionalRuleEntity> {

}
