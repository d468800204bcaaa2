/*
 * Callback that, when invoked after a continue-process operation, makes the user-task behaviour
 * leave the node for the execution captured at construction.
 */
package kd.bos.workflow.engine.impl.agenda.callback;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.bpmn.behavior.UserTaskActivityBehavior;

/**
 * 节点执行完成后再自动离开节点
 */
public class AutoLeaveWhenContinueProcessCallback implements ContinueProcessCallback {

	private final UserTaskActivityBehavior behavior;
	private final DelegateExecution execution;

	public AutoLeaveWhenContinueProcessCallback(UserTaskActivityBehavior behavior, DelegateExecution execution) {
		this.behavior = behavior;
		this.execution = execution;
	}

	@Override
	public void callback() {
		behavior.leave(execution);
	}
}
