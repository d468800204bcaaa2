/*
 * Base for node behaviours that may be wrapped in parallel multi-instance. leave goes through the
 * wrapper when one is attached, otherwise it takes the outgoing flows directly.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * BPMN 节点行为基类：节点配置为多实例时，由多实例行为负责离开
 */
public class AbstractBpmnActivityBehavior extends FlowNodeActivityBehavior {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by the ParallelMultiInstanceBehavior constructor when it wraps this behaviour; null
	 * means the node is not multi-instance.
	 */
	protected ParallelMultiInstanceBehavior multiInstanceActivityBehavior;

	@Override
	public void leave(DelegateExecution execution) {
		// Routes a child execution's leave into the counting and completion logic instead of
		// leaving the node at once.
		if (hasMultiInstanceCharacteristics()) {
			multiInstanceActivityBehavior.leave(execution);
		} else {
			super.leave(execution);
		}
	}

	protected boolean hasMultiInstanceCharacteristics() {
		return multiInstanceActivityBehavior != null;
	}

	public ParallelMultiInstanceBehavior getMultiInstanceActivityBehavior() {
		return multiInstanceActivityBehavior;
	}

	public void setMultiInstanceActivityBehavior(ParallelMultiInstanceBehavior multiInstanceActivityBehavior) {
		this.multiInstanceActivityBehavior = multiInstanceActivityBehavior;
	}
}
