/*
 * Routes engine events to listeners kept in two registries: a list of listeners that get every
 * event, and a map from event type to the listeners that asked for that type. dispatchEvent first
 * calls the all-events listeners and then the listeners of the event's type. Each call goes
 * through a wrapper that either rethrows a listener's failure or logs it and carries on, depending
 * on that listener's isFailOnException. Duplicates are ignored within each registry, but a
 * listener added both ways is called twice for a matching event. Disabling stops dispatch without
 * dropping any registration.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 事件分发器：监听按事件类型登记，未指定类型的监听接收所有事件
 */
public class ActivitiEventDispatcherImpl implements ActivitiEventDispatcher {

	private static final Log log = LogFactory.getLog(ActivitiEventDispatcherImpl.class);

	/**
	 * Copy-on-write lists let dispatch iterate a snapshot while listeners are added or removed, so
	 * a listener registered during a dispatch is not called for the event already in flight.
	 */
	protected final List<ActivitiEventListener> eventListeners = new CopyOnWriteArrayList<>();
	protected final Map<ActivitiEventType, List<ActivitiEventListener>> typedListeners = new ConcurrentHashMap<>();
	protected boolean enabled = true;

	@Override
	public void addEventListener(ActivitiEventListener listener) {
		if (!eventListeners.contains(listener)) {
			eventListeners.add(listener);
		}
	}

	@Override
	public void addEventListener(ActivitiEventListener listener, ActivitiEventType... types) {
		// With null or no types, the listener goes into the all-events list and receives every
		// type.
		if (types == null || types.length == 0) {
			addEventListener(listener);
			return;
		}
		for (ActivitiEventType type : types) {
			// computeIfAbsent creates the per-type list the first time a type is seen; one
			// listener given three types ends up in three lists.
			List<ActivitiEventListener> listeners = typedListeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	@Override
	public void removeEventListener(ActivitiEventListener listener) {
		eventListeners.remove(listener);
		// Removal scans every per-type list; a list emptied this way stays in the map, and
		// dispatch simply finds nothing in it.
		for (List<ActivitiEventListener> listeners : typedListeners.values()) {
			listeners.remove(listener);
		}
	}

	@Override
	public void dispatchEvent(ActivitiEvent event) {
		// A null event is dropped silently, before any listener is called.
		if (!enabled || event == null) {
			return;
		}
		for (ActivitiEventListener listener : eventListeners) {
			dispatchEvent(event, listener);
		}
		// Typed listeners run only after every all-events listener has been called.
		List<ActivitiEventListener> listeners = typedListeners.get(event.getType());
		if (listeners != null) {
			for (ActivitiEventListener listener : listeners) {
				dispatchEvent(event, listener);
			}
		}
	}

	protected void dispatchEvent(ActivitiEvent event, ActivitiEventListener listener) {
		try {
			listener.onEvent(event);
		} catch (RuntimeException e) {
			// When the listener asks to fail, the exception aborts the dispatch and the remaining
			// listeners are not called. A WFEngineException is rethrown unchanged and any other
			// runtime exception is wrapped in one. Errors and checked exceptions are not caught
			// here.
			if (listener.isFailOnException()) {
				throw e instanceof WFEngineException ? e : new WFEngineException("event listener failed: " + e.getMessage(), e);
			}
			// For a listener that does not fail on exceptions, the failure is only logged as a
			// warning and the next listener still runs.
			log.warn(String.format("事件监听 %s 处理 %s 时出错，已忽略：%s", listener.getClass().getName(), event.getType(), e.getMessage()));
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}
}
