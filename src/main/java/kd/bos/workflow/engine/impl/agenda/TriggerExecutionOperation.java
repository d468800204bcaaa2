/*
 * Resumes a waiting execution when it is signalled: a node whose behaviour is triggerable handles
 * the signal itself through trigger, called with null extra arguments; any other element is left
 * at once through its outgoing flows.
 */
package kd.bos.workflow.engine.impl.agenda;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.delegate.TriggerableActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 触发等待中的执行实例：调用节点行为的 trigger，节点不支持触发时直接离开节点
 */
public class TriggerExecutionOperation extends AbstractOperation {

	public TriggerExecutionOperation(CommandContext commandContext, ExecutionEntity execution) {
		super(commandContext, execution);
	}

	@Override
	public void run() {
		FlowElement currentFlowElement = getCurrentFlowElement(execution);
		// A current element that is not a flow node, such as a sequence flow, has no behaviour and
		// so takes the leave branch.
		Object behavior = currentFlowElement instanceof FlowNode ? ((FlowNode) currentFlowElement).getBehavior() : null;
		if (behavior instanceof TriggerableActivityBehavior) {
			((TriggerableActivityBehavior) behavior).trigger(execution, null, null);
		} else {
			// true means the outgoing flow conditions are evaluated.
			agenda.planTakeOutgoingSequenceFlowsOperation(execution, true);
		}
	}
}
