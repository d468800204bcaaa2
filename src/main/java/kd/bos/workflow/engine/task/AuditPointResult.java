/*
 * Mutable result of one audit point check. It holds the task id, the point's number and localized
 * name, a pass flag and a message.
 */
package kd.bos.workflow.engine.task;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 任务的审批要点检查结果
 */
public class AuditPointResult {

	private Long taskId;
	private String auditPointNumber;
	private ILocaleString auditPointName;
	/**
	 * This is a primitive, so a new result counts as not passed until setPass(true) is called.
	 */
	private boolean pass;
	private String message;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getAuditPointNumber() {
		return auditPointNumber;
	}

	public void setAuditPointNumber(String auditPointNumber) {
		this.auditPointNumber = auditPointNumber;
	}

	public ILocaleString getAuditPointName() {
		return auditPointName;
	}

	public void setAuditPointName(ILocaleString auditPointName) {
		this.auditPointName = auditPointName;
	}

	public boolean isPass() {
		return pass;
	}

	public void setPass(boolean pass) {
		this.pass = pass;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
