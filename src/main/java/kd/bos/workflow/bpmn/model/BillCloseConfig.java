/*
 * Pairs a bill-close condition rule with a WaitActions object. clone makes a new instance holding
 * separate clones of whichever of the two are present and leaves absent ones null.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impexp.ConditionRule;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public class BillCloseConfig extends BaseElement {
	private static final long serialVersionUID = -4438261382154003292L;

	@ConditionRule
	private ConditionalRuleEntity billCloseCondition;
    private WaitActions waitActions;

	public ConditionalRuleEntity getBillCloseCondition() {
		return billCloseCondition;
	}
	
	public void setBillCloseCondition(ConditionalRuleEntity billCloseCondition) {
		this.billCloseCondition = billCloseCondition;
	}

	public WaitActions getWaitActions() {
		return waitActions;
	}

	public void setWaitActions(WaitActions waitActions) {
		this.waitActions = waitActions;
	}

	/**
	 * The rule is cloned through BaseConditionalRuleEntity and cast back, and WaitActions through
	 * its own clone, so the copy holds new objects rather than these references. Only these two
	 * fields are copied.
	 */
	public BillCloseConfig clone(){
		BillCloseConfig clone = new BillCloseConfig();
		if(billCloseCondition != null)
			clone.setBillCloseCondition((ConditionalRuleEntity)((BaseConditionalRuleEntity)this.billCloseCondition).clone());
		if(waitActions != null)
			clone.setWaitActions(this.waitActions.clone());
		return clone;
	}
}
