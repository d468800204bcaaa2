/*
 * Adds to the standard entity manager a deletion of every historic condition rule record of one
 * process instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds HistoricConditionalRuleEntity records.
 */
public interface HistoricConditionRuleInstanceEntityManager extends EntityManager<HistoricConditionalRuleEntity> {

    void deleteHisCondRuleInstByProcInstId(Long processInstanceId);
}
