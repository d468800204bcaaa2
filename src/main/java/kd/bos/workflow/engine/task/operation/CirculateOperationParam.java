/*
 * Parameters for circulating tasks: the task ids, the user ids the tasks are circulated to, a
 * localized message and the id of the operating user. Both lists start empty. Their getters return
 * the stored lists themselves, so adding to a returned list changes this object.
 */
package kd.bos.workflow.engine.task.operation;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 传阅操作的参数
 */
public class CirculateOperationParam {

	private List<Long> taskIds = new ArrayList<>();
	private List<Long> circulateUserIds = new ArrayList<>();
	private ILocaleString circulateMsg;
	private Long operaterId;

	public List<Long> getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(List<Long> taskIds) {
		this.taskIds = taskIds;
	}

	public List<Long> getCirculateUserIds() {
		return circulateUserIds;
	}

	public void setCirculateUserIds(List<Long> circulateUserIds) {
		this.circulateUserIds = circulateUserIds;
	}

	public ILocaleString getCirculateMsg() {
		return circulateMsg;
	}

	public void setCirculateMsg(ILocaleString circulateMsg) {
		this.circulateMsg = circulateMsg;
	}

	public Long getOperaterId() {
		return operaterId;
	}

	public void setOperaterId(Long operaterId) {
		this.operaterId = operaterId;
	}

}
