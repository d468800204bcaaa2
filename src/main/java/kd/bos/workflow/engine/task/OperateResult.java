/*
 * Outcome of one operation on one task. All fields are plain strings except the task id.
 */
package kd.bos.workflow.engine.task;

/**
 * 一个任务的操作结果
 */
public class OperateResult {

	private String operateType;
	private String operateStatus;
	private String operateMsg;
	private Long taskId;
	private String billNo;

	/**
	 * Leaves every field null, to be filled through the setters.
	 */
	public OperateResult() {
	}

	/**
	 * The arguments follow field order: type, status, message, task id, bill number.
	 */
	public OperateResult(String operateType, String operateStatus, String operateMsg, Long taskId, String billNo) {
		this.operateType = operateType;
		this.operateStatus = operateStatus;
		this.operateMsg = operateMsg;
		this.taskId = taskId;
		this.billNo = billNo;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public String getOperateStatus() {
		return operateStatus;
	}

	public void setOperateStatus(String operateStatus) {
		this.operateStatus = operateStatus;
	}

	public String getOperateMsg() {
		return operateMsg;
	}

	public void setOperateMsg(String operateMsg) {
		this.operateMsg = operateMsg;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

}
