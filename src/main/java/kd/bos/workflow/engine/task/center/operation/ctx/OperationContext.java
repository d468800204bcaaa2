/*
 * Carries the task id, business key and entity number that a task-center expiry operation works
 * on. Build it empty and fill it through the setters, or pass all three values to the second
 * constructor.
 */
package kd.bos.workflow.engine.task.center.operation.ctx;

/**
 * 任务中心（到期处理）操作的上下文
 */
public class OperationContext {

	private Long taskId;
	private String businessKey;
	private String entityNumber;

	public OperationContext() {
	}

	/**
	 * Stores the three values as given, with no null checks.
	 */
	public OperationContext(Long taskId, String businessKey, String entityNumber) {
		this.taskId = taskId;
		this.businessKey = businessKey;
		this.entityNumber = entityNumber;
	}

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

}
