/*
 * Plain holder for the previous handler: their id, localized name and task id. The no-argument
 * constructor leaves all three as null, to be filled through the setters.
 */
package kd.bos.workflow.engine.impl.calculator;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 上一处理人（发送人）信息
 */
public class SenderInfo {

	private Long assigneeId;
	private ILocaleString assignee;
	private Long taskId;

	public SenderInfo() {
	}

	/**
	 * Stores the given values as they are, without null checks.
	 */
	public SenderInfo(Long assigneeId, ILocaleString assignee, Long taskId) {
		this.assigneeId = assigneeId;
		this.assignee = assignee;
		this.taskId = taskId;
	}

	public Long getAssigneeId() {
		return assigneeId;
	}

	public void setAssigneeId(Long assigneeId) {
		this.assigneeId = assigneeId;
	}

	public ILocaleString getAssignee() {
		return assignee;
	}

	public void setAssignee(ILocaleString assignee) {
		this.assignee = assignee;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

}
