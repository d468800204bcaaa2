/*
 * Ends the sibling branches of a fork once one branch moves on. markOtherBranchsEnd loads the
 * process model and records the other branches' activity execution type as skip in history. It
 * then walks every child execution of the process instance and deletes each one whose current node
 * has forkNodeId as its latest fork node.
 */
package kd.bos.workflow.engine.task.center;

import java.util.Map;

import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 拆分内的分支结束：一个分支先到汇聚（或驳回出拆分）后，结束同一拆分下的其他分支
 */
public class ForkNodeRejectListener {

	private ForkNodeRejectListener() {
	}

	/**
	 * 结束拆分节点 forkNodeId 之下、除当前执行实例外仍在进行的分支（删除其执行实例与任务）
	 */
	public static void markOtherBranchsEnd(CommandContext commandContext, ExecutionEntity execution, Long processInstanceId,
			String forkNodeId, String targetNodeId, String deleteReason, String scene) {
		Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), processInstanceId);
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		// Falls back to a reason built from scene. For example, scene "reject" gives "fork branch
		// end by reject".
		String reason = WfUtils.isNotEmpty(deleteReason) ? deleteReason : "fork branch end by " + scene;
		commandContext.getHistoryManager().recordOtherBranchActivityExecutionType(execution, "skip");
		for (ExecutionEntity other : commandContext.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(processInstanceId)) {
			// Leaves alone the calling execution, the process-instance execution, executions with
			// no current node and any execution already at targetNodeId.
			if (other.getId().equals(execution.getId()) || other.isProcessInstanceType() || other.getActivityId() == null
					|| other.getActivityId().equals(targetNodeId)) {
				continue;
			}
			// If the process has no fork-join models, or the node has none, nothing is deleted.
			NodeForkJoinModel model = models == null ? null : models.get(other.getActivityId());
			if (model != null && forkNodeId.equals(model.getLatestForkNode())) {
				commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(other, reason, false);
			}
		}
	}
}
