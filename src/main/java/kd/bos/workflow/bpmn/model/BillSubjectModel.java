/*
 * Describes how a bill subject is set: a timing string, a condition rule, a type and a custom
 * subject expression. It reports the partial type "subject" through IDynamicPartial.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.bpmn.converter.field.TransIgnore;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.impexp.ConditionRule;
import kd.bos.workflow.engine.impexp.Expression;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public class BillSubjectModel extends BaseElement implements IDynamicPartial {
	private static final long serialVersionUID = -1248820779671444226L;
    private String timing;
	@ConditionRule
	private ConditionalRuleEntity rule;
	private String type;
	@Expression
	private String customSubject;

	/**
	 * Copies all four fields, but the rule is assigned by reference, so the copy and this instance
	 * share one ConditionalRuleEntity. BaseElement fields are not carried over.
	 */
	public BillSubjectModel clone(){
		BillSubjectModel model = new BillSubjectModel();
		model.setTiming(this.getTiming());
		model.setRule(this.getRule());
		model.setType(this.getType());
		model.setCustomSubject(getCustomSubject());
		return model;
	}
	
	public String getCustomSubject() {
		return customSubject;
	}

	public void setCustomSubject(String customSubject) {
		this.customSubject = customSubject;
	}

	public String getTiming() {
		return timing;
	}

	public void setTiming(String timing) {
		this.timing = timing;
	}

	public ConditionalRuleEntity getRule() {
		return rule;
	}

	public void setRule(ConditionalRuleEntity rule) {
		this.rule = rule;
	}

	/**
	 * Overrides the BaseElement getter so that it returns this model's own type field.
	 */
	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Returns a fixed tag with no backing field and is marked TransIgnore, unlike getType.
	 */
	@Override
	@TransIgnore
	public String getPartialType() {
		return "subject";
	}

}
