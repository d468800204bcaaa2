/*
 * Behaviour for a boundary event: execute only logs, leaving the child execution waiting on the
 * event until it is triggered.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * 边界事件行为：节点进入时为其边界事件各建一个子执行实例（补偿事件除外），执行本行为即布下事件：
 * 子执行实例停在边界事件上，节点离开时随之撤下；事件被触发时沿边界事件的出线离开
 */
public class BoundaryEventActivityBehavior extends FlowNodeActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected BoundaryEvent boundaryEvent;

	public BoundaryEventActivityBehavior(BoundaryEvent boundaryEvent) {
		this.boundaryEvent = boundaryEvent;
	}

	/**
	 * 布下事件：子执行实例停在边界事件上等待触发，不离开
	 */
	@Override
	public void execute(DelegateExecution execution) {
		// Logs the event id, the id of the node it is attached to, and the execution.
		logger.debug(String.format("boundary event %s of %s armed with execution %s", boundaryEvent.getId(),
				boundaryEvent.getAttachedToRefId(), execution.getId()));
	}
}
