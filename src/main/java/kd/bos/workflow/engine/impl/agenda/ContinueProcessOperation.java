package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.agenda.callback.ContinueProcessCallback;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 继续流程：执行实例到达一个节点时执行节点的行为，到达一条连线时沿连线走到目标节点
 */
public class ContinueProcessOperation extends AbstractOperation {

	protected final List<ContinueProcessCallback> callbacks = new ArrayList<>();

	public ContinueProcessOperation(CommandContext commandContext, ExecutionEntity execution) {
		super(commandContext, execution);
	}

	public List<ContinueProcessCallback> getCallbacks() {
		return callbacks;
	}

	@Override
	public void run() {
		FlowElement currentFlowElement = getCurrentFlowElement(execution);
		if (currentFlowElement instanceof FlowNode) {
			continueThroughFlowNode((FlowNode) currentFlowElement);
		} else if (currentFlowElement instanceof SequenceFlow) {
			continueThroughSequenceFlow((SequenceFlow) currentFlowElement);
		} else {
			throw new WFEngineException("no flow element for execution " + execution.getId());
		}
		for (ContinueProcessCallback callback : callbacks) {
			callback.callback();
		}
	}

	protected void continueThroughFlowNode(FlowNode flowNode) {
		execution.setActivityId(flowNode.getId());
		// stored at once: an execution that waits at a node without a task (a call activity) is found there later
		commandContext.getExecutionEntityManager().update(execution);
		commandContext.getHistoryManager().recordActivityStart(execution);
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
				.executeExecutionListeners(flowNode, execution, "start");
		Object behavior = flowNode.getBehavior();
		if (behavior instanceof ActivityBehavior) {
			((ActivityBehavior) behavior).execute(execution);
		} else {
			// 没有行为的节点直接离开
			agenda.planTakeOutgoingSequenceFlowsOperation(execution, true);
		}
	}

	protected void continueThroughSequenceFlow(SequenceFlow sequenceFlow) {
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
				.executeExecutionListeners(sequenceFlow, execution, "take");
		FlowElement target = sequenceFlow.getTargetFlowElement();
		execution.setCurrentFlowElement(target);
		agenda.planContinueProcessOperation(execution);
	}
}
