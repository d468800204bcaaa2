/*
 * The event raised when a node is cancelled. It has no setters:
 * ActivitiEventBuilder.createActivityCancelledEvent fills these fields directly, since both
 * classes share a package.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * 节点取消事件
 */
public class ActivitiActivityCancelledEventImpl extends ActivitiEventImpl {

	protected String activityId;
	protected String activityName;
	protected String activityType;
	/**
	 * Kept as a plain Object, so the cause can be any value the caller passes.
	 */
	protected Object cause;

	public ActivitiActivityCancelledEventImpl() {
		super(ActivitiEventType.ACTIVITY_CANCELLED);
	}

	public String getActivityId() {
		return activityId;
	}

	public String getActivityName() {
		return activityName;
	}

	public String getActivityType() {
		return activityType;
	}

	public Object getCause() {
		return cause;
	}
}
