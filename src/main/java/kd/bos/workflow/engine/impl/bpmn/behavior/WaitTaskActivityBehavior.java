/*
 * Parks an execution at a waiting node by recording an event subscription. execute subscribes the
 * execution under its current activity id and does not leave, so the execution stays until the
 * subscription is acted on. The WaitTask constructor uses the wait-event type with the node's
 * event name, while the two-argument constructor allows any type and name. subscribe is static, so
 * callers can register a subscription for any execution and activity.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cmd.WaitEventReceivedCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 等待节点行为：到达时订阅节点等待的事件（类型 waitevent）并停在节点；
 * 事件到达（WaitEventReceivedCmd）后由事件处理器触发执行实例离开节点。
 * 补偿节点同样等待：订阅补偿事件（类型 compensate，事件名为节点的补偿操作），补偿到达时由补偿事件处理器触发离开，
 * 单据退回时由 BillBackOrProcessTerminateCmd 在节点上记下补偿并结束节点
 */
public class WaitTaskActivityBehavior extends TaskActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected final String eventType;
	protected final String eventName;

	public WaitTaskActivityBehavior(WaitTask waitTask) {
		this(WaitEventReceivedCmd.WAIT_EVENT, waitTask.getEvent());
	}

	public WaitTaskActivityBehavior(String eventType, String eventName) {
		this.eventType = eventType;
		this.eventName = eventName;
	}

	@Override
	public void execute(DelegateExecution execution) {
		ExecutionEntity executionEntity = (ExecutionEntity) execution;
		subscribe(executionEntity, eventType, eventName, executionEntity.getActivityId());
	}

	/**
	 * 执行实例在节点上订阅等待的事件（事件类型、事件名）
	 */
	public static void subscribe(ExecutionEntity executionEntity, String eventType, String eventName, String activityId) {
		EventSubscriptionEntityManager manager = Context.getCommandContext().getEventSubscriptionEntityManager();
		EventSubscriptionEntity subscription = manager.create();
		DynamicObject obj = subscription.getDynamicObject();
		// Type, name, execution, process instance, definition and activity together identify which
		// waiting execution an incoming event addresses; the trace number is copied over for
		// tracking.
		obj.set("eventtype", eventType);
		obj.set("eventname", eventName);
		obj.set("executionid", executionEntity.getId());
		obj.set("processinstanceid", executionEntity.getProcessInstanceId());
		obj.set("processdefinitionid", executionEntity.getProcessDefinitionId());
		obj.set("activityid", activityId);
		subscription.setBizTraceNo(executionEntity.getBizTraceNo());
		manager.insert(subscription);
	}
}
