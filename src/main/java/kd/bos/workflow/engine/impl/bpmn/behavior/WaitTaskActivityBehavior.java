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
 * 事件到达（WaitEventReceivedCmd）后由事件处理器触发执行实例离开节点
 */
public class WaitTaskActivityBehavior extends TaskActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected WaitTask waitTask;

	public WaitTaskActivityBehavior(WaitTask waitTask) {
		this.waitTask = waitTask;
	}

	@Override
	public void execute(DelegateExecution execution) {
		subscribe((ExecutionEntity) execution, WaitEventReceivedCmd.WAIT_EVENT, waitTask.getEvent(), waitTask.getId());
	}

	/**
	 * 执行实例在节点上订阅等待的事件（事件类型、事件名）
	 */
	public static void subscribe(ExecutionEntity executionEntity, String eventType, String eventName, String activityId) {
		EventSubscriptionEntityManager manager = Context.getCommandContext().getEventSubscriptionEntityManager();
		EventSubscriptionEntity subscription = manager.create();
		DynamicObject obj = subscription.getDynamicObject();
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
