/*
 * Read-only view of an attachment: its id, task id and process instance id.
 */
package kd.bos.workflow.engine.task;

/**
 * 审批附件
 */
public interface Attachment {

	Long getId();

	Long getTaskId();

	Long getProcessInstanceId();
}
