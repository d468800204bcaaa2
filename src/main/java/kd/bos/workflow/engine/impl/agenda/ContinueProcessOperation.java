/*
 * Moves one execution one step through the process model. On a node, the node is stored as the
 * execution's activity, then either an async continuation job is scheduled or history and 'start'
 * listeners run, boundary events are laid out and the node's behavior executes; a node without
 * behavior leaves at once through its outgoing flows. On a sequence flow, 'take' listeners and a
 * history record run, the execution moves to the flow's target and a new continue operation is
 * planned. Registered callbacks then run in list order.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.agenda.callback.ContinueProcessCallback;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 继续流程：执行实例到达一个节点时执行节点的行为，到达一条连线时沿连线走到目标节点
 */
public class ContinueProcessOperation extends AbstractOperation {

	/**
	 * Filled through getCallbacks, which returns this live list; callbacks run only after a step
	 * that did not throw.
	 */
	protected final List<ContinueProcessCallback> callbacks = new ArrayList<>();
	protected final boolean forceSynchronousOperation;

	public ContinueProcessOperation(CommandContext commandContext, ExecutionEntity execution) {
		this(commandContext, execution, false);
	}

	/**
	 * @param forceSynchronousOperation 异步节点的作业中继续时为 true：节点行为就地执行，不再建作业
	 */
	public ContinueProcessOperation(CommandContext commandContext, ExecutionEntity execution, boolean forceSynchronousOperation) {
		super(commandContext, execution);
		this.forceSynchronousOperation = forceSynchronousOperation;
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
			// Any other element, null included, ends the command with an engine exception before
			// any callback runs.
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
		// 标为异步的节点在异步继续作业（async-continuation）中执行
		if (flowNode.isAsynchronous() && !forceSynchronousOperation) {
			JobManager jobManager = commandContext.getJobManager();
			// Returns before any history, listener, boundary event or behavior work is done in
			// this command.
			jobManager.scheduleAsyncJob(jobManager.createAsyncContinuationJob(execution, false));
			return;
		}
		// History start and 'start' listeners come before boundary events and the behavior, so a
		// behavior that finishes the node at once finds its start already recorded.
		commandContext.getHistoryManager().recordActivityStart(execution);
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
				.executeExecutionListeners(flowNode, execution, "start");
		if (flowNode instanceof Activity && CollectionUtil.isNotEmpty(((Activity) flowNode).getBoundaryEvents())) {
			executeBoundaryEvents(((Activity) flowNode).getBoundaryEvents());
		}
		Object behavior = flowNode.getBehavior();
		// Leaving the node is then up to the behavior; this method plans nothing further for it.
		if (behavior instanceof ActivityBehavior) {
			((ActivityBehavior) behavior).execute(execution);
		} else {
			// 没有行为的节点直接离开
			agenda.planTakeOutgoingSequenceFlowsOperation(execution, true);
		}
	}

	/**
	 * 布下节点的边界事件：补偿事件以外（至少有一个事件定义、第一个不是补偿定义）的边界事件各建一个当前执行实例的子执行实例，
	 * 停在事件上并执行其行为；节点离开时由 TakeOutgoingSequenceFlowsOperation 撤下
	 */
	protected void executeBoundaryEvents(List<BoundaryEvent> boundaryEvents) {
		for (BoundaryEvent boundaryEvent : boundaryEvents) {
			List<EventDefinition> definitions = boundaryEvent.getEventDefinitions();
			if (definitions.isEmpty() || definitions.get(0) instanceof CompensateEventDefinition) {
				continue;
			}
			// One child per eligible event, all under the node's execution: a node with two
			// non-compensation boundary events gets two children.
			ExecutionEntity eventExecution = commandContext.getExecutionEntityManager().createChildExecution(execution);
			// Set before execute so the behavior sees the boundary event as the child's current
			// element; the event's behavior must be an ActivityBehavior, since unlike the node
			// path there is no fallback here.
			eventExecution.setCurrentFlowElement(boundaryEvent);
			((ActivityBehavior) boundaryEvent.getBehavior()).execute(eventExecution);
		}
	}

	protected void continueThroughSequenceFlow(SequenceFlow sequenceFlow) {
		// 'take' listeners run while the execution still points at the flow, before it moves on.
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
				.executeExecutionListeners(sequenceFlow, execution, "take");
		// 走过的连线也记一条节点实例：来源为上一节点，目标为下一节点
		commandContext.getHistoryManager().recordActivityStart(execution);
		// Start and end are recorded back to back, with null passed as the end argument.
		commandContext.getHistoryManager().recordActivityEnd(execution, null);
		FlowElement target = sequenceFlow.getTargetFlowElement();
		// Setting the target and planning a new continue operation means the target node is
		// handled by a later agenda step, not by a recursive call.
		execution.setCurrentFlowElement(target);
		agenda.planContinueProcessOperation(execution);
	}
}
