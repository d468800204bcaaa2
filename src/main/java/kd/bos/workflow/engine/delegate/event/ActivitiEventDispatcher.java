/*
 * Registers listeners and passes each dispatched event to them, with a switch to turn dispatching
 * on or off.
 */
package kd.bos.workflow.engine.delegate.event;

/**
 * 事件分发器：把事件交给注册在该类型（或全部类型）上的监听
 */
public interface ActivitiEventDispatcher {

	void addEventListener(ActivitiEventListener listener);

	/**
	 * This overload limits the listener to the given event types, while the one-argument form
	 * listens to every type.
	 */
	void addEventListener(ActivitiEventListener listener, ActivitiEventType... types);

	void removeEventListener(ActivitiEventListener listener);

	void dispatchEvent(ActivitiEvent event);

	void setEnabled(boolean enabled);

	boolean isEnabled();
}
