/*
 * Handles parallel fork branches when one execution leaves a fork region by reject or jump.
 * leaveForks walks from the node's innermost fork outward through the process's fork/join models,
 * stopping at the first fork that also encloses the target. For each fork it leaves, it either
 * records reject markers so the other branches continue, or calls markOtherBranchsEnd to delete
 * sibling executions and clears this cycle's join arrivals. Fork structures are "$"-joined paths,
 * and prefix checks decide nesting.
 */
package kd.bos.workflow.engine.task.center;

import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 拆分内的分支结束：一个分支先到汇聚（或驳回出拆分）后，结束同一拆分下的其他分支
 */
public class ForkNodeRejectListener {

	private ForkNodeRejectListener() {
	}

	/**
	 * 驳回或跳转（scene 为动态流转类型）由节点 nodeId 离开到拆分外的 targetNodeId：由内到外处理离开的每个拆分。
	 * 驳回离开驳回后只走驳回分支（passTypeAfterInnerReject 为 reject）的拆分时，其他分支照常进行，记下本轮的驳回标识
	 * （驳回节点）与驳回分支的结果，再经过拆分时只走驳回的分支；否则结束其他分支与本轮汇聚的到达
	 */
	public static void leaveForks(CommandContext commandContext, ExecutionEntity execution, String nodeId, String targetNodeId, String scene) {
		Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		NodeForkJoinModel node = models == null ? null : models.get(nodeId);
		NodeForkJoinModel target = models == null ? null : models.get(targetNodeId);
		// Does nothing when the node or the target lies outside any modelled fork/join structure.
		if (node == null || target == null) {
			return;
		}
		ExecutionEntity processInstance = execution.getProcessInstance();
		// Loop stops at the first fork whose structure, plus "$", prefixes the target's structure,
		// meaning the target is still inside it. Example: a fork "S$F" with target "S$F$B" is not
		// left.
		for (NodeForkJoinModel fork = models.get(node.getLatestForkNode()); fork != null
				&& !target.getForkStructure().startsWith(fork.getForkStructure() + "$"); fork = models.get(fork.getLatestForkNode())) {
			String forkId = fork.getNodeId();
			FlowNode forkNode = (FlowNode) process.getFlowElement(forkId);
			// Markers are keyed by how many times this fork was entered, so a later pass through
			// the fork starts clean.
			int cycle = ForkJoinUtils.getEnterForkCycle(forkId, processInstance);
			if (VariableConstants.DYNTYPE_REJECT.equals(scene) && "reject".equals(forkNode.getPassTypeAfterInnerReject())) {
				ForkJoinUtils.setJoinNodeRejectKey(forkId, cycle, processInstance, nodeId);
				for (SequenceFlow flow : forkNode.getOutgoingFlows()) {
					String branch = fork.getForkStructure() + "$" + flow.getTargetRef();
					// The rejecting node's branch is the outgoing branch whose path equals, or is
					// a prefix of, the node's structure; only that branch's result is set to
					// reject.
					if (node.getForkStructure().equals(branch) || node.getForkStructure().startsWith(branch + "$")) {
						ForkJoinUtils.setItemForkResult(forkId, flow.getTargetRef(), cycle, processInstance, "reject");
					}
				}
			} else {
				markOtherBranchsEnd(commandContext, execution, processInstance.getId(), forkId, targetNodeId, DeleteReason.FORK_JUMPORREJECT, scene);
				// Clears arrivals under the key forkId$cycle$pairedJoin so the join does not wait
				// on ended branches.
				ForkJoinUtils.removeJoinArrivals(forkId + "$" + cycle + "$" + fork.getPairJoinNodeId(), processInstance);
			}
		}
	}

	/**
	 * 结束拆分节点 forkNodeId 之下（含内层拆分）、除当前执行实例外仍在进行或停在其汇聚节点上的分支（删除其执行实例与任务）
	 */
	public static void markOtherBranchsEnd(CommandContext commandContext, ExecutionEntity execution, Long processInstanceId,
			String forkNodeId, String targetNodeId, String deleteReason, String scene) {
		Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), processInstanceId);
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		NodeForkJoinModel fork = models == null ? null : models.get(forkNodeId);
		// With no explicit reason given, the reason is built from the scene.
		String reason = WfUtils.isNotEmpty(deleteReason) ? deleteReason : "fork branch end by " + scene;
		// Records the skip execution type before any sibling is deleted.
		commandContext.getHistoryManager().recordOtherBranchActivityExecutionType(execution, "skip");
		for (ExecutionEntity other : commandContext.getExecutionEntityManager().findChildExecutionsByProcessInstanceId(processInstanceId)) {
			// Keeps the current execution, the process instance itself, executions with no
			// activity, and anything already at the target.
			if (other.getId().equals(execution.getId()) || other.isProcessInstanceType() || other.getActivityId() == null
					|| other.getActivityId().equals(targetNodeId)) {
				continue;
			}
			NodeForkJoinModel model = models == null ? null : models.get(other.getActivityId());
			// Ends executions whose node lies inside this fork's structure, or that wait on the
			// join paired with this fork. If the fork has no model, nothing is ended.
			if (model != null && fork != null && (model.getForkStructure().startsWith(fork.getForkStructure() + "$")
					|| forkNodeId.equals(model.getPairForkNodeId()))) {
				commandContext.getHistoryManager().recordActivityEnd(other, null);
				commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(other, reason, false);
			}
		}
	}
}
