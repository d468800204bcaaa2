/*
 * Plain holder for the data sent with a task completion event. It carries the task id, business
 * key, entity number, audit number and bill number. Each value is set independently, with no
 * checks.
 */
package kd.bos.workflow.engine.task;

/**
 * 任务完成事件的参数
 */
public class TaskCompleteEventParams {

	private Long taskId;
	private String businessKey;
	private String entityNumber;
	private String auditNumber;
	private String billNum;

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getAuditNumber() {
		return auditNumber;
	}

	public void setAuditNumber(String auditNumber) {
		this.auditNumber = auditNumber;
	}

	public String getBillNum() {
		return billNum;
	}

	public void setBillNum(String billNum) {
		this.billNum = billNum;
	}

}
