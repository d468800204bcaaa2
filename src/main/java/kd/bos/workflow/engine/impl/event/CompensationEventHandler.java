/*
 * Handles compensate subscriptions by delegating to a WaitEventHandler built with the compensate
 * type. It also lets callers write an activity-instance history row for a compensation node
 * without moving the execution.
 */
package kd.bos.workflow.engine.impl.event;

import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 补偿事件：补偿到达时触发补偿节点上等待的执行实例；补偿节点被执行时记下节点实例
 */
public class CompensationEventHandler implements EventHandler {

	public static final String TYPE = "compensate";

	@Override
	public String getEventHandlerType() {
		return TYPE;
	}

	@Override
	public void handleEvent(EventSubscriptionEntity eventSubscription, Map<String, Object> payload, CommandContext commandContext) {
		new WaitEventHandler(TYPE).handleEvent(eventSubscription, payload, commandContext);
	}

	/**
	 * 为执行实例在补偿节点上记一条节点实例历史
	 */
	public HistoricActivityInstanceEntity recordActivity(ExecutionEntity execution, FlowElement compensateNode, CommandContext commandContext) {
		FlowElement current = execution.getCurrentFlowElement();
		// The history manager reads the node from the execution, so the execution is switched to
		// the compensation node only for the insert. The finally block restores the original node
		// even if the insert throws.
		execution.setCurrentFlowElement(compensateNode);
		try {
			return commandContext.getHistoryManager().createHistoricActivityInstanceEntity(execution);
		} finally {
			execution.setCurrentFlowElement(current);
		}
	}
}
