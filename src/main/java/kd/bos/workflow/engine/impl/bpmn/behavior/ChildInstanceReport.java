/*
 * Immutable pair of a child instance's task and its execution type, read by
 * ParallelMultiInstanceBehavior.dealChildrenReport.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 多实例子实例向根汇报的信息：子实例的任务与处理方式
 */
public class ChildInstanceReport {

	private final TaskEntity task;
	private final String executionType;

	public ChildInstanceReport(TaskEntity task, String executionType) {
		this.task = task;
		this.executionType = executionType;
	}

	public TaskEntity getTask() {
		return task;
	}

	public String getExecutionType() {
		return executionType;
	}
}
