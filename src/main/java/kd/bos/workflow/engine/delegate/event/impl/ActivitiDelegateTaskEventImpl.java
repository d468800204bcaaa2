/*
 * An entity event raised when a task is delegated. It carries one properties entry per delegation,
 * along with a scene string.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import java.util.List;

import kd.bos.workflow.engine.delegate.DelegateTaskEventProperties;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * 任务委托事件：被委托的任务、委托信息与场景
 */
public class ActivitiDelegateTaskEventImpl extends ActivitiEntityEventImpl {

	/**
	 * The list reference is stored as given, and each entry pairs an assignor with a trustee.
	 */
	protected List<DelegateTaskEventProperties> properties;
	protected String scene;

	/**
	 * The task goes to the entity-event superclass as the event's entity, so listeners read it
	 * from there.
	 */
	public ActivitiDelegateTaskEventImpl(Object task, ActivitiEventType type, List<DelegateTaskEventProperties> properties, String scene) {
		super(task, type);
		this.properties = properties;
		this.scene = scene;
	}

	public List<DelegateTaskEventProperties> getProperties() {
		return properties;
	}

	public String getScene() {
		return scene;
	}
}
