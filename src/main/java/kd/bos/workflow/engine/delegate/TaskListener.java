package kd.bos.workflow.engine.delegate;

import java.util.Map;

import kd.bos.workflow.api.AgentTask;

/**
 * 任务监听器
 *
 */
public interface TaskListener extends BaseTaskListener {
	/**
	 * This method notifies a specified receiver with the provided task.
	 *
	 * @param task
	 *            represents the currently executing user task
	 */
	void notify(AgentTask task);

	/**
	 * By default, this method does nothing.
	 *
	 * Invoked when a task is being withdrawn.
	 *
	 * @param task
	 *            represents the currently executing user task
	 */
	default void notifyByWithdraw(AgentTask task) {

	}

	/**
	 * Verifies whether the task can be withdrawn.
	 *
     * @param task represents the currently executing user task
	 * @return true if the task can be withdrawn, false otherwise
	 */
	default boolean canWithdraw(AgentTask task) {
		// by default the task can be withdrawn.
		return true;
	}

	/**
	 * Like notifyByWithdraw, these hooks do nothing by default, so existing listeners need no
	 * change. Only notify must be implemented.
	 */
	default void afterHandleTask(AgentTask task, String evtName, Map<String,Object> executeParam){}

	/**
	 * Takes the same arguments as afterHandleTask.
	 */
	default void afterCancelTask(AgentTask task, String evtName, Map<String,Object> executeParam){}
}
