/*
 * One item of a batch update: a task plus the user ids that become its participants.
 */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量更新任务信息与参与人的一项：任务与新的参与人
 */
public class TaskAndParticipantBatchUpdateParams {

	private TaskInfo taskInfo;
	private List<Long> userIds = new ArrayList<>();

	public TaskInfo getTaskInfo() {
		return taskInfo;
	}

	public void setTaskInfo(TaskInfo taskInfo) {
		this.taskInfo = taskInfo;
	}

	public List<Long> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	/**
	 * 没有任务或没有参与人
	 */
	public boolean hasEmpty() {
		// True when there is no task, the task has no id, or the user list is null or empty. Such
		// items carry nothing to update.
		return taskInfo == null || taskInfo.getId() == null || userIds == null || userIds.isEmpty();
	}

}
