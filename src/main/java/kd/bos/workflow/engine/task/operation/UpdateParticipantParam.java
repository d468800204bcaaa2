/*
 * Names one task and the user ids to set as its participants. The user list starts empty, and its
 * getter returns the stored list.
 */
package kd.bos.workflow.engine.task.operation;

import java.util.ArrayList;
import java.util.List;

/**
 * 更新任务参与人的参数
 */
public class UpdateParticipantParam {

	private Long taskId;
	private List<Long> userIds = new ArrayList<>();

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

}
