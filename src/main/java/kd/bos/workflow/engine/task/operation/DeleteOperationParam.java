/*
 * Parameters for deleting tasks: the task ids, a reason and an ignoreDisplay flag.
 */
package kd.bos.workflow.engine.task.operation;

import java.util.ArrayList;
import java.util.List;

/**
 * 删除任务操作的参数
 */
public class DeleteOperationParam {

	/**
	 * Starts empty, and the getter returns this same list.
	 */
	private List<Long> taskIds = new ArrayList<>();
	private String reason;
	/**
	 * False until setIgnoreDisplay is called, as with any Java boolean field.
	 */
	private boolean ignoreDisplay;

	public List<Long> getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(List<Long> taskIds) {
		this.taskIds = taskIds;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public boolean isIgnoreDisplay() {
		return ignoreDisplay;
	}

	public void setIgnoreDisplay(boolean ignoreDisplay) {
		this.ignoreDisplay = ignoreDisplay;
	}

}
