/*
 * Behavior of a waiting node; trigger hands the execution a signal name and payload.
 */
package kd.bos.workflow.engine.impl.delegate;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * 可被触发的节点行为（等待节点）：触发后离开节点
 */
public interface TriggerableActivityBehavior extends ActivityBehavior {

	void trigger(DelegateExecution execution, String signalName, Object signalData);
}
