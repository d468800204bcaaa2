/*
 * Holds batch-rejection settings: an on/off flag, an optional condition rule, a description and a
 * node string. clone creates a new instance and fills it via setValues, which copies base fields,
 * then clones the rule, then copies the remaining values. copy adapts this instance to a
 * duplicated model by running the old-to-new model key replacement over the description and the
 * node string, and by passing the model to the rule's own copy.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impexp.ConditionRule;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class BatchRejectModel extends BaseElement {

	private static final long serialVersionUID = 6384559161119959197L;

	private boolean batchReject;
	
	@ConditionRule
	private ConditionalRuleEntity batchRejectCond;
	
	private String batchRejectDec;
	
	private String batchRejectNode;

	public BatchRejectModel() {
		
	}
	
	public BatchRejectModel clone() {
		BatchRejectModel clone = new BatchRejectModel();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Works in place and always returns null. Each string field is replaced only when
	 * getCopyValueForReplace yields a non-empty value. The same replaceInfo variable is reused, so
	 * the node check looks only at the second call's result.
	 */
	@Override
	public BaseElement copy(DuplicateModel model) {
		String replaceInfo = null;
		String oldValue = model.getModelKeyOld();
		String newValue = model.getModelKey();
		
		replaceInfo = BpmnModelUtil.getCopyValueForReplace(this.batchRejectDec, oldValue, newValue);
		if (WfUtils.isNotEmpty(replaceInfo)) {
			this.setBatchRejectDec(replaceInfo);
		}
		
        replaceInfo = BpmnModelUtil.getCopyValueForReplace(this.batchRejectNode, oldValue, newValue);
		if (WfUtils.isNotEmpty(replaceInfo)) {
			this.setBatchRejectNode(replaceInfo);
		}
		
		if (null != this.batchRejectCond) {
			this.batchRejectCond.copy(model);
		}
		return null;

	}
	
	/**
	 * A null rule on the source leaves this instance's rule untouched rather than clearing it; a
	 * present rule is cloned through BaseConditionalRuleEntity and cast back to
	 * ConditionalRuleEntity. The flag, description and node are copied as plain values.
	 */
	public void setValues(BatchRejectModel otherElement) {
        super.setValues(otherElement);
        this.setBatchReject(otherElement.isBatchReject());
        if (null != otherElement.getBatchRejectCond()) {
            this.setBatchRejectCond((ConditionalRuleEntity) ((BaseConditionalRuleEntity) otherElement.getBatchRejectCond()).clone());
        }
        this.setBatchRejectDec(otherElement.getBatchRejectDec());
        this.setBatchRejectNode(otherElement.getBatchRejectNode());
    }

	public boolean isBatchReject() {
		return batchReject;
	}

	public void setBatchReject(boolean batchReject) {
		this.batchReject = batchReject;
	}

	public ConditionalRuleEntity getBatchRejectCond() {
		return batchRejectCond;
	}

	public void setBatchRejectCond(ConditionalRuleEntity batchRejectCond) {
		this.batchRejectCond = batchRejectCond;
	}

	public String getBatchRejectDec() {
		return batchRejectDec;
	}

	public void setBatchRejectDec(String batchRejectDec) {
		this.batchRejectDec = batchRejectDec;
	}

	public String getBatchRejectNode() {
		return batchRejectNode;
	}

	public void setBatchRejectNode(String batchRejectNode) {
		this.batchRejectNode = batchRejectNode;
	}
}
