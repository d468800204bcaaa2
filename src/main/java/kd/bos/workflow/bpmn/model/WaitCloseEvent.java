/*
 * Holds a wait-close event: its name, a list of event parameters and a filter condition rule.
 * clone builds an independent copy that carries the ID, name and number. Each parameter is cloned
 * into a new list, and the condition is cloned through BaseConditionalRuleEntity. As a result,
 * changing the copy's parameters or condition leaves the source unchanged.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impexp.ConditionRule;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 * 等待关闭事件 
 *
 */
public class WaitCloseEvent extends BaseElement {
    private static final long serialVersionUID = 3137565025319805086L;
    
    private String                name;
    private List<EventParam>      params;
    @ConditionRule
    private ConditionalRuleEntity condition; //筛选条件

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public List<EventParam> getParams() {
        return params;
    }

    public void setParams(List<EventParam> params) {
        this.params = params;
    }
    
    public ConditionalRuleEntity getCondition() {
        return condition;
    }

    public void setCondition(ConditionalRuleEntity condition) {
        this.condition = condition;
    }

    @Override
    public WaitCloseEvent clone() {
        WaitCloseEvent clone = new WaitCloseEvent();
        clone.setId(getId());
        clone.setName(getName());
        clone.setNumber(getNumber());
        // When the source list is null or empty, the clone's params stay null, so an empty list on
        // the source becomes null on the copy. A presized list holds one clone per source
        // parameter.
        if (params != null && !params.isEmpty()) {
            List<EventParam> clonedParams = new ArrayList<>(params.size());
            for (EventParam param : params) {
                clonedParams.add(param.clone());
            }
            clone.setParams(clonedParams);
        }
        
        if (condition != null) {
            // The cast requires the condition's runtime type to extend BaseConditionalRuleEntity,
            // or a ClassCastException is thrown.
            clone.setCondition((ConditionalRuleEntity) ((BaseConditionalRuleEntity)condition).clone());
        }
        
        return clone;
    }

}
