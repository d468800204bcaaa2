/*
 * Read-only view of a comment: its id, user, task, process instance and type.
 */
package kd.bos.workflow.engine.task;

/**
 * 审批意见（审批记录）
 */
public interface Comment {

	Long getId();

	Long getUserId();

	Long getTaskId();

	Long getProcessInstanceId();

	String getType();
}
