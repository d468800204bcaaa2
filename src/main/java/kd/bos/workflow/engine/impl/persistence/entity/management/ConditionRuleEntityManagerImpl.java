package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ConditionalRuleEntity records.
 */
public class ConditionRuleEntityManagerImpl extends AbstractEntityManager<ConditionalRuleEntity> implements ConditionRuleEntityManager {

    public ConditionRuleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ConditionalRuleEntity> getManagedEntityClass() {
        return ConditionalRuleEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_conditionalrule";
    }
}
