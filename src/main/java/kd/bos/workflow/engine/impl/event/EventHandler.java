/*
 * Contract for event-subscription handlers: each reports a type string and reacts to one
 * subscription, with an optional payload, inside a command context.
 */
package kd.bos.workflow.engine.impl.event;

import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;

/**
 * 事件订阅的处理：事件到达时处理订阅它的执行实例
 */
public interface EventHandler {

	String getEventHandlerType();

	void handleEvent(EventSubscriptionEntity eventSubscription, Map<String, Object> payload, CommandContext commandContext);
}
