/*
 * Plain holder for the data of a task reminder event: the task, the bill's key, entity and number,
 * and the reminder user ids.
 */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务催办事件的参数
 */
public class TaskRemindEventParams {

	private Long taskId;
	private String businessKey;
	private String entityNumber;
	private String billNo;
	/**
	 * The list starts empty, so ids can be appended directly. setReminderUserIds replaces it.
	 */
	private List<Long> reminderUserIds = new ArrayList<>();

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

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public List<Long> getReminderUserIds() {
		return reminderUserIds;
	}

	public void setReminderUserIds(List<Long> reminderUserIds) {
		this.reminderUserIds = reminderUserIds;
	}

}
