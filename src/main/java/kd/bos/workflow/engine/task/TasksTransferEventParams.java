/*
 * Mutable holder for the data sent with a task transfer event: the task id, its business key,
 * entity number and bill number, the owner ids and the transferer id. Every field starts null
 * except the owner list.
 */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务转交事件的参数
 */
public class TasksTransferEventParams {

	private Long taskId;
	private String businessKey;
	private String entityNumber;
	/**
	 * Starts as an empty list, so callers can add owner ids without a null check. setOwnerId
	 * replaces it with whatever list is passed, null included.
	 */
	private List<Long> ownerId = new ArrayList<>();
	private Long transfererId;
	private String billNo;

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

	public List<Long> getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(List<Long> ownerId) {
		this.ownerId = ownerId;
	}

	public Long getTransfererId() {
		return transfererId;
	}

	public void setTransfererId(Long transfererId) {
		this.transfererId = transfererId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}
}
