/*
 * Manages historic condition rule records of the wf_hiconditionalrulemodel type through
 * HistoricConditionalRuleEntityImpl, and deletes them per process instance.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds HistoricConditionalRuleEntity records.
 */
public class HistoricConditionRuleInstanceEntityManagerImpl extends AbstractEntityManager<HistoricConditionalRuleEntity> implements HistoricConditionRuleInstanceEntityManager {

    public HistoricConditionRuleInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricConditionalRuleEntity> getManagedEntityClass() {
        return HistoricConditionalRuleEntityImpl.class;
    }

    /**
     * Same type name as HistoricConditionalRuleEntityImpl.getDynObjTypeName.
     */
    @Override
    public String getEntityName() {
        return "wf_hiconditionalrulemodel";
    }

    @Override
    public void deleteHisCondRuleInstByProcInstId(Long processInstanceId) {
        // Filters on processInstanceId, the property that HistoricConditionalRuleEntityImpl adds
        // to the base rule record, so every rule row of the instance goes in one call.
        deleteByFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId)});
    }
}
