/*
 * Read-only view of a link: its type, user id and task id.
 */
package kd.bos.workflow.engine.task;

/**
 * 任务与人的关系（参与人、抄送等）
 */
public interface IdentityLink {

	String getType();

	Long getUserId();

	Long getTaskId();
}
