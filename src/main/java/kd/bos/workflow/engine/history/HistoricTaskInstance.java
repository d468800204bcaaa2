/*
 * Marks task data as read from history by answering true to isFromHistory.
 */
package kd.bos.workflow.engine.history;

import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 历史任务
 */
public interface HistoricTaskInstance extends TaskInfo {

	@Override
	default boolean isFromHistory() {
		return true;
	}
}
