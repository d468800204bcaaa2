/*
 * Attaches a runtime behavior object to each flow node of every process in a model. For each node
 * that has no behavior yet, bind asks createBehavior for one by checking the node's type in order.
 * It then passes the result through wrapJoin, which puts task behaviors on join nodes inside a
 * WarpGatewayActivityBehavior. Nodes that already have a behavior are left as they are, so calling
 * bind again on the same model does not replace them. A null model is returned as null.
 */
package kd.bos.workflow.engine.impl.bpmn.parser;

import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BillTaskCallActivity;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.CompensateTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.AbstractBpmnActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.AuditTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.AutoTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BillTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BoundaryEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.BroadcastTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.CallActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.CallActivityParalleMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.NoneEndEventActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.RPATaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WaitTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaNotifyActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaSequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.event.CompensationEventHandler;

/**
 * 给模型中的节点挂上运行行为：审批、人工、单据（及其调用活动）、会签、调用子流程、网关、通知、自动、等待、RPA、广播、补偿、边界事件、结束；
 * 其余节点（开始等）不挂行为，执行到时直接离开。分支汇聚到的任务节点，其行为外包一层汇聚处理
 */
public class ActivityBehaviorBinder {

	/**
	 * Only static methods, so the class is never instantiated.
	 */
	private ActivityBehaviorBinder() {
	}

	public static BpmnModel bind(BpmnModel bpmnModel) {
		if (bpmnModel != null) {
			for (Process process : bpmnModel.getProcesses()) {
				for (FlowElement element : process.getFlowElements()) {
					// Nodes that already have a behavior are skipped, so a behavior set earlier is
					// never overwritten.
					if (element instanceof FlowNode && ((FlowNode) element).getBehavior() == null) {
						Object behavior = wrapJoin((FlowNode) element, createBehavior((FlowNode) element));
						// createBehavior returns null for unhandled node types such as start
						// events, and those nodes keep a null behavior.
						if (behavior != null) {
							((FlowNode) element).setBehavior(behavior);
						}
					}
				}
			}
		}
		return bpmnModel;
	}

	/**
	 * 汇聚（join）设在任务节点上时，由 WarpGatewayActivityBehavior 先做汇聚计数，汇聚满足后再执行节点本身的行为
	 */
	protected static Object wrapJoin(FlowNode node, Object behavior) {
		// Only a TaskActivityBehavior on a join node is wrapped; any other behavior, including
		// null, is returned unchanged.
		if (!ForkJoinUtils.isJoinNode(node) || !(behavior instanceof TaskActivityBehavior)) {
			return behavior;
		}
		// The wrapper does the join counting for the node and then delegates to the task behavior
		// set on it.
		WarpGatewayActivityBehavior join = new WarpGatewayActivityBehavior(node);
		join.setActivityBehavior((TaskActivityBehavior) behavior);
		return join;
	}

	protected static Object createBehavior(FlowNode node) {
		// The first matching branch wins, so a node that is an instance of several checked types
		// gets the behavior of the earliest one.
		if (node instanceof YunzhijiaTask) {
			YunzhijiaTask task = (YunzhijiaTask) node;
			AbstractBpmnActivityBehavior inner = new AuditTaskActivityBehavior(task);
			// Only SERIAL_AUDIT selects the sequential wrapper; any other sign type, including
			// null, gets the parallel one.
			if (YunzhijiaTask.SERIAL_AUDIT.equals(task.getSignType())) {
				return new YunzhijiaSequentialMultiInstanceBehavior(task, inner);
			}
			return new YunzhijiaParallelMultiInstanceBehavior(task, inner);
		} else if (node instanceof AuditTask) {
			return new AuditTaskActivityBehavior((AuditTask) node);
		} else if (node instanceof BillTask) {
			// 单据节点的调用活动（以单据的审批为子流程）挂上调用活动的行为，由单据节点运行
			BillTaskCallActivity callActivity = ((BillTask) node).getBillTaskCallActivity();
			if (callActivity != null) {
				// The nested call activity gets its behavior by recursion. It is set directly and
				// does not pass through wrapJoin.
				callActivity.setBehavior(createBehavior(callActivity));
			}
			return new BillTaskActivityBehavior((BillTask) node);
		} else if (node instanceof UserTask) {
			return new UserTaskActivityBehavior((UserTask) node);
		} else if (node instanceof CallActivity) {
			CallActivity callActivity = (CallActivity) node;
			CallActivityBehavior behavior = new CallActivityBehavior(callActivity);
			// Multi-instance call activities have only a parallel wrapper, which wraps the plain
			// CallActivityBehavior built above.
			if (callActivity.isEnableMultiInstance()) {
				return new CallActivityParalleMultiInstanceBehavior(callActivity, behavior);
			}
			return behavior;
		} else if (node instanceof NotifyTask) {
			return new YunzhijiaNotifyActivityBehavior((NotifyTask) node);
		} else if (node instanceof Gateway) {
			// Every gateway type gets the same behavior class, built from the node.
			return new WarpGatewayActivityBehavior(node);
		} else if (node instanceof AutoTask) {
			return new AutoTaskActivityBehavior((AutoTask) node);
		} else if (node instanceof WaitTask) {
			return new WaitTaskActivityBehavior((WaitTask) node);
		} else if (node instanceof RPATask) {
			return new RPATaskActivityBehavior((RPATask) node);
		} else if (node instanceof BroadcastTask) {
			return new BroadcastTaskActivityBehavior((BroadcastTask) node);
		} else if (node instanceof CompensateTask) {
			// A compensate task reuses the wait behavior, keyed by the compensation event handler
			// type and the node's operation.
			return new WaitTaskActivityBehavior(CompensationEventHandler.TYPE, ((CompensateTask) node).getOperation());
		} else if (node instanceof BoundaryEvent) {
			return new BoundaryEventActivityBehavior((BoundaryEvent) node);
		} else if (node instanceof EndEvent) {
			// End events get a behavior built without the node.
			return new NoneEndEventActivityBehavior();
		}
		return null;
	}
}
