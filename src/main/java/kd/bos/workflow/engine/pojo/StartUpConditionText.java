package kd.bos.workflow.engine.pojo;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 启动条件: the start condition of a process definition as shown to a reader: its
 * condition rule, whose show text describes it.
 */
public class StartUpConditionText {

    private Long processDefinitionId;
    private ConditionalRuleEntity showText;

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    public ConditionalRuleEntity getShowText() {
        return showText;
    }

    public void setShowText(ConditionalRuleEntity showText) {
        this.showText = showText;
    }
}
