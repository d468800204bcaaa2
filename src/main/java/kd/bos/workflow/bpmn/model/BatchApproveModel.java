/*
 * Holds batch-approval settings for a workflow element: an on/off flag, an optional condition rule
 * and a description string. clone builds a fresh instance and fills it through setValues, which
 * copies the base fields first and then the condition rule and description. copy adapts this
 * instance to a duplicated model by swapping the old model key for the new one in the description
 * and by handing the model to the condition rule's own copy.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.ConditionRule;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class BatchApproveModel extends BaseElement {

	private static final long serialVersionUID = -2306263119470932139L;

	private boolean batchApprove;

	@ConditionRule
	private ConditionalRuleEntity batchApproveCond;

	private String batchApproveDec;

	public BatchApproveModel() {

	}

	public BatchApproveModel clone() {
		BatchApproveModel clone = new BatchApproveModel();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Works on this instance in place and always returns null. The description is overwritten only
	 * when getCopyValueForReplace yields a non-empty result, so an empty result keeps the existing
	 * text.
	 */
	@Override
	public BaseElement copy(DuplicateModel model) {
		String replaceInfo = null;
		String oldValue = model.getModelKeyOld();
		String newValue = model.getModelKey();
		
		replaceInfo = BpmnModelUtil.getCopyValueForReplace(this.batchApproveDec, oldValue, newValue);
		if (WfUtils.isNotEmpty(replaceInfo)) {
			this.setBatchApproveDec(replaceInfo);
		}
		if (null != this.batchApproveCond) {
			this.batchApproveCond.copy(model);
		}
		return null;

	}

	/**
	 * When the source has no condition rule, this instance keeps whatever rule it already had
	 * instead of being cleared. A present rule is cloned through BaseConditionalRuleEntity and
	 * cast back to ConditionalRuleEntity, so the new rule object is not the source's reference.
	 */
	public void setValues(BatchApproveModel otherElement) {
		super.setValues(otherElement);
		this.setBatchApprove(otherElement.isBatchApprove());
		if (null != otherElement.getBatchApproveCond()) {
			this.setBatchApproveCond((ConditionalRuleEntity) ((BaseConditionalRuleEntity) otherElement.getBatchApproveCond()).clone());
		}
		this.setBatchApproveDec(otherElement.getBatchApproveDec());
	}

	public boolean isBatchApprove() {
		return batchApprove;
	}

	public void setBatchApprove(boolean batchApprove) {
		this.batchApprove = batchApprove;
	}

	public ConditionalRuleEntity getBatchApproveCond() {
		return batchApproveCond;
	}

	public void setBatchApproveCond(ConditionalRuleEntity batchApproveCond) {
		this.batchApproveCond = batchApproveCond;
	}

	public String getBatchApproveDec() {
		return batchApproveDec;
	}

	public void setBatchApproveDec(String batchApproveDec) {
		this.batchApproveDec = batchApproveDec;
	}

}
