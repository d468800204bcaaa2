/*
 * Resumes the execution a subscription is waiting on. The payload is stored as variables, the
 * subscription is deleted, and a trigger operation is planned on the agenda rather than run
 * immediately.
 */
package kd.bos.workflow.engine.impl.event;

import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 等待事件：事件到达后带上事件数据触发等待的执行实例离开节点，并删除订阅
 */
public class WaitEventHandler implements EventHandler {

	public static final String TYPE = "wait";

	private final String type;

	public WaitEventHandler() {
		this(TYPE);
	}

	/**
	 * The type is configurable so the signal and compensate handlers can reuse this logic under
	 * their own type names.
	 */
	public WaitEventHandler(String type) {
		this.type = type;
	}

	@Override
	public String getEventHandlerType() {
		return type;
	}

	@Override
	public void handleEvent(EventSubscriptionEntity eventSubscription, Map<String, Object> payload, CommandContext commandContext) {
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(eventSubscription.getExecutionId());
		// If the execution no longer exists, the subscription is left untouched and nothing is
		// triggered.
		if (execution == null) {
			return;
		}
		if (payload != null && !payload.isEmpty()) {
			execution.setVariables(payload);
		}
		commandContext.getEventSubscriptionEntityManager().delete(eventSubscription);
		commandContext.getAgenda().planTriggerExecutionOperation(execution);
	}
}
