/*
 * Manages condition rules stored in wf_conditionalrule as ConditionalRuleEntityImpl, and turns the
 * start-up rules of a set of process definitions into display texts.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.pojo.StartUpConditionText;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;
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

    @Override
    public List<StartUpConditionText> batchFindStartUpCondition(List<Long> processDefinitionIds) {
        List<StartUpConditionText> result = new ArrayList<>();
        // Both filters must hold: the definition id is one of the given ids and the type equals
        // the startUp constant's name. The result has one text per matching rule, so a definition
        // with two start-up rules gives two texts and one with none gives none.
        for (ConditionalRuleEntity rule : findByQueryFilters(new QFilter[] {
            new QFilter("procDefId", "in", processDefinitionIds),
            new QFilter("type", "=", ConditionalRuleType.startUp.name())})) {
            StartUpConditionText text = new StartUpConditionText();
            text.setProcessDefinitionId(rule.getProcDefId());
            // The whole rule is handed over rather than one of its text fields.
            text.setShowText(rule);
            result.add(text);
        }
        return result;
    }
}
