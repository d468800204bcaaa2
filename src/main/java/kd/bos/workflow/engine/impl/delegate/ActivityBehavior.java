/*
 * Callback that a flow node runs with the execution that has arrived at it.
 */
package kd.bos.workflow.engine.impl.delegate;

import java.io.Serializable;

import kd.bos.workflow.engine.delegate.DelegateExecution;

/**
 * 节点行为：执行实例到达节点时执行
 */
public interface ActivityBehavior extends Serializable {

	void execute(DelegateExecution execution);
}
