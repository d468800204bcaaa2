/*
 * Describes one audit checkpoint of a process element: its kind, two conditional rules, display
 * and message texts, and flags for needing a reason, needing a mark and acting immediately. Its
 * clone copies the rules as new objects and passes strings and flags across as they are.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impexp.ConditionRule;
import kd.bos.workflow.engine.impexp.Expression;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public class AuditPoint extends BaseElement{

	private static final long serialVersionUID = 3713877484713877389L;
	
	/**
	 * 字段检查，编辑检查，前端检查
	 */
	private String type;
	@ConditionRule
	private ConditionalRuleEntity rule;
	@Expression
	private String displayname;
	@Expression
	private String instruction;
	@ConditionRule
	private ConditionalRuleEntity bizrule;
	@Expression
	private String errormessage;
	/**
	 * All three flags default to false on a new instance.
	 */
	private boolean needreason;
	private boolean needmark;
	private boolean immediately;

	@Override
    public AuditPoint clone() {
        AuditPoint clone = new AuditPoint();
        clone.setType(this.getType());
        // Rules are copied through BaseConditionalRuleEntity.clone, so a rule that is not a
        // BaseConditionalRuleEntity throws ClassCastException here. A null rule stays null on the
        // clone.
        ConditionalRuleEntity rule = this.getRule();
        if (rule != null) {
            clone.setRule((ConditionalRuleEntity) ((BaseConditionalRuleEntity) rule).clone());
        } else {
            clone.setRule(rule);
        }
		clone.setDisplayname(this.getDisplayname());
        clone.setInstruction(this.getInstruction());
        // bizrule goes through the same null check and cast as rule, so the clone gets its own
        // rule object.
        ConditionalRuleEntity bizrule = this.getBizrule();
        if (null != bizrule) {
            clone.setBizrule((ConditionalRuleEntity) ((BaseConditionalRuleEntity) bizrule).clone());
        } else {
            clone.setBizrule(bizrule);
        }
        clone.setErrormessage(this.getErrormessage());
        clone.setNeedreason(this.isNeedreason());
        clone.setNeedmark(this.isNeedmark());
        clone.setImmediately(this.isImmediately());
        return clone;
    }

	/**
	 * Overrides the base element's type getter, so a caller reading getType on this element gets
	 * the check kind held here.
	 */
	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ConditionalRuleEntity getRule() {
		return rule;
	}

	public void setRule(ConditionalRuleEntity rule) {
		this.rule = rule;
	}

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String instruction) {
		this.instruction = instruction;
	}

	public ConditionalRuleEntity getBizrule() {
		return bizrule;
	}

	public void setBizrule(ConditionalRuleEntity bizrule) {
		this.bizrule = bizrule;
	}

	public String getErrormessage() {
		return errormessage;
	}

	public void setErrormessage(String errormessage) {
		this.errormessage = errormessage;
	}

	public boolean isNeedreason() {
		return needreason;
	}

	public void setNeedreason(boolean needreason) {
		this.needreason = needreason;
	}

	public boolean isNeedmark() {
		return needmark;
	}

	public void setNeedmark(boolean needmark) {
		this.needmark = needmark;
	}

	public boolean isImmediately() {
		return immediately;
	}

	public void setImmediately(boolean immediately) {
		this.immediately = immediately;
	}
}
