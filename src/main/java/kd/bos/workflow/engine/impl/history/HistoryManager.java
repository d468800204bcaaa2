/*
 * Declares the history-recording operations a workflow run calls: process instance start and end;
 * activity start, end and execution type; task creation, assignment, owner, execution and end
 * changes; task participants; and variable updates. Callers can first ask whether history is
 * enabled at all, or enabled to at least a given HistoryLevel, before recording.
 * CommandContext.getHistoryManager returns the implementation held by
 * ProcessEngineConfigurationImpl, so which behaviour applies depends on that configuration.
 */
package kd.bos.workflow.engine.impl.history;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 历史记录：节点实例的开始、结束与处理方式，任务参与人，变量
 */
public interface HistoryManager {

	boolean isHistoryLevelAtLeast(HistoryLevel level);

	HistoricActivityInstanceEntity createHistoricActivityInstanceEntity(ExecutionEntity execution);

	void recordProcessInstanceStart(ExecutionEntity processInstance, FlowElement initialFlowElement);

	void recordProcessInstanceEnd(ExecutionEntity processInstance, String deleteReason, String endActivityId);

	HistoricActivityInstanceEntity recordActivityStart(ExecutionEntity execution);

	void recordActivityEnd(ExecutionEntity execution, String deleteReason);

	void recordActivityExecutionType(ExecutionEntity execution, String executionType, String reason);

	void recordOtherBranchActivityExecutionType(ExecutionEntity execution, String executionType);

	void recordTaskParticipant(Long taskId, Long ownerId, List<Long> participantIds);

	boolean isHistoryEnabled();

	void recordTaskCreated(TaskEntity task, ExecutionEntity execution);

	void recordTaskId(TaskEntity task);

	void recordTaskAssignment(TaskEntity task);

	/**
	 * The assignee name is passed as an ILocaleString, while recordTaskOwnerChange takes the owner
	 * name as a plain String.
	 */
	void recordTaskAssigneeChange(Long taskId, Long assigneeId, ILocaleString assigneeName);

	void recordTaskOwnerChange(Long taskId, Long ownerId, String ownerName);

	void recordTaskExecutionIdChange(Long taskId, Long executionId);

	void recordTaskExecutionTypeChange(Long taskId, String executionType);

	void recordTaskEnd(Long taskId, String deleteReason);

	void recordVariableUpdate(VariableInstanceEntity variable);
}
