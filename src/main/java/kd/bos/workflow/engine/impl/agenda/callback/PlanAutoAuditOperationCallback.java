/*
 * Callback that, when invoked, auto-approves a task through the engine's task helper, using the
 * execution, task, variables and assignee captured when it was built.
 */
package kd.bos.workflow.engine.impl.agenda.callback;

import java.util.Map;

import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 节点执行完成后再自动审批任务
 */
public class PlanAutoAuditOperationCallback implements ContinueProcessCallback {

	private final ExecutionEntity execution;
	private final TaskEntity task;
	private final Map<String, Object> variables;
	private final Long assigneeId;

	public PlanAutoAuditOperationCallback(ExecutionEntity execution, TaskEntity task, Map<String, Object> variables, Long assigneeId) {
		this.execution = execution;
		this.task = task;
		this.variables = variables;
		this.assigneeId = assigneeId;
	}

	@Override
	public void callback() {
		// The engine configuration is read from Context when the callback runs, not when it is
		// built.
		Context.getProcessEngineConfiguration().getTaskHelper().autoAudit(execution, task, variables, assigneeId);
	}
}
