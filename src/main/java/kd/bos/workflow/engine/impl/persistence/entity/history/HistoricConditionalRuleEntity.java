package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;

/**
 * A condition as it was met by a process instance, kept in the history (wf_hiconditionalrulemodel).
 */
public interface HistoricConditionalRuleEntity extends BaseConditionalRuleEntity {

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);
}
