package kd.bos.workflow.engine.impl.history;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 历史记录：节点实例的开始、结束与处理方式，任务参与人
 */
public interface HistoryManager {

	boolean isHistoryLevelAtLeast(HistoryLevel level);

	HistoricActivityInstanceEntity createHistoricActivityInstanceEntity(ExecutionEntity execution);

	HistoricActivityInstanceEntity recordActivityStart(ExecutionEntity execution);

	void recordActivityEnd(ExecutionEntity execution, String deleteReason);

	void recordActivityExecutionType(ExecutionEntity execution, String executionType, String reason);

	void recordOtherBranchActivityExecutionType(ExecutionEntity execution, String executionType);

	void recordTaskParticipant(Long taskId, Long ownerId, List<Long> participantIds);
}
