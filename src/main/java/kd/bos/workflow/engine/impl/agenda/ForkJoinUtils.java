/*
 * Keeps fork and join bookkeeping as process instance variables, so that branches running in
 * separate executions can coordinate. Leaving a fork increments its cycle counter and stores the
 * expected branch count under the join flag fork$cycle$join. The join side reads that count, the
 * arrival count and the first arriving execution under the same flag, which getJoinFlag rebuilds
 * from the fork's current cycle. Per-fork variables are prefixed with the fork's number, while
 * join counters are keyed by the full flag, so each cycle has its own counters. After a reject
 * inside a fork, a stored reject key keeps the cycle unchanged and narrows the next pass to the
 * rejected branches.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 拆分与汇聚：拆分节点每离开一次为一轮（cycle），汇聚标识为“拆分节点$轮次$汇聚节点”。
 * 应到分支数、已到分支数、第一个到达的执行实例、驳回标识等都记在流程实例的变量上
 */
public class ForkJoinUtils {

	private static final String SEP = "$";

	private ForkJoinUtils() {
	}

	public static boolean isForkNode(FlowNode node) {
		// Boolean.TRUE.equals treats a null flag as false, so nodes without the attribute are
		// neither fork nor join.
		return node != null && Boolean.TRUE.equals(node.getFork());
	}

	public static boolean isJoinNode(FlowNode node) {
		return node != null && Boolean.TRUE.equals(node.getJoin());
	}

	/**
	 * 汇聚节点当前轮次的汇聚标识；汇聚节点没有配对的拆分节点时为空
	 */
	public static String getJoinFlag(DelegateExecution execution, String joinNodeId) {
		Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		NodeForkJoinModel model = models == null ? null : models.get(joinNodeId);
		// No model for the node, or no paired fork id, gives null; removeJoinedExecutions then
		// removes nothing.
		if (model == null || WfUtils.isEmpty(model.getPairForkNodeId())) {
			return null;
		}
		ExecutionEntity processInstance = ((ExecutionEntity) execution).getProcessInstance();
		// Example: fork F1 in its 2nd cycle, paired with join J1, gives F1$2$J1, the same flag
		// that recordForkLeave wrote the expected count under.
		return model.getPairForkNodeId() + SEP + getEnterForkCycle(model.getPairForkNodeId(), processInstance) + SEP + joinNodeId;
	}

	/**
	 * 拆分节点离开：进入新的一轮，记下配对汇聚节点应到的分支数；
	 * 拆分内驳回后只走驳回分支时仍在本轮（其他分支的到达保留），驳回标识用过即删
	 */
	public static void recordForkLeave(FlowNode forkNode, ExecutionEntity execution, int branchCount) {
		ExecutionEntity processInstance = execution.getProcessInstance();
		// A reject key in this cycle means the fork is being re-entered after an inner reject: the
		// cycle is not advanced, so arrivals already counted under this cycle's join flag stay,
		// and only the key is dropped, so the following pass starts a new cycle.
		if (getInnerRejectKey(forkNode, processInstance) != null) {
			removeJoinNodeRejectKey(forkNode.getId(), getEnterForkCycle(forkNode.getId(), processInstance), processInstance, false);
			return;
		}
		// A missing counter reads as 0, so the first leave uses cycle 1 and the second uses cycle
		// 2.
		int cycle = getEnterForkCycle(forkNode.getId(), processInstance) + 1;
		setEnterForkCycle(forkNode.getId(), processInstance, cycle);
		Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		NodeForkJoinModel model = models == null ? null : models.get(forkNode.getId());
		if (model != null && WfUtils.isNotEmpty(model.getPairJoinNodeId())) {
			// The expected count is the number of flows actually taken, not the number of outgoing
			// flows, so a fork taking 2 of 3 branches waits for 2.
			setNoOfShouldSurvive(forkNode.getId() + SEP + cycle + SEP + model.getPairJoinNodeId(), processInstance, branchCount);
		}
	}

	/**
	 * 拆分内驳回后再经过拆分（驳回后只走驳回分支）时要走的分支：驳回标识为 JOIN_ 开头或不是节点时取本轮结果为 reject 的分支，
	 * 否则取与驳回节点同一分支结构的分支；一个也不符时全走
	 */
	public static List<SequenceFlow> getRejectedBranchFlows(FlowNode forkNode, List<SequenceFlow> flows, ExecutionEntity execution) {
		ExecutionEntity processInstance = execution.getProcessInstance();
		String rejectKey = getInnerRejectKey(forkNode, processInstance);
		if (rejectKey == null) {
			return flows;
		}
		// TakeOutgoingSequenceFlowsOperation calls this before recordForkLeave, so the cycle is
		// still the one in which the reject key was stored.
		int cycle = getEnterForkCycle(forkNode.getId(), processInstance);
		Map<String, NodeForkJoinModel> models = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId()).getForkJoinModels();
		// Keys starting with JOIN_ are not node ids; they, like a key with no model entry, leave
		// rejectNode null and fall back to per-branch results.
		NodeForkJoinModel rejectNode = rejectKey.startsWith("JOIN_") ? null : models.get(rejectKey);
		List<SequenceFlow> rejected = new ArrayList<>(flows.size());
		for (SequenceFlow flow : flows) {
			NodeForkJoinModel branch = models.get(flow.getTargetRef());
			// Per-branch mode keeps a flow whose target's result in this cycle is reject;
			// structure mode keeps targets that share the reject node's fork structure, and a
			// target without a model never matches.
			if (rejectNode == null ? "reject".equals(getItemForkResult(forkNode.getId(), flow.getTargetRef(), cycle, processInstance))
					: branch != null && rejectNode.getForkStructure().equals(branch.getForkStructure())) {
				rejected.add(flow);
			}
		}
		// An empty selection falls back to all candidate flows, so this filter alone cannot empty
		// the list.
		return rejected.isEmpty() ? flows : rejected;
	}

	/**
	 * 驳回后只走驳回分支（全部满足才离开、passTypeAfterInnerReject 为 reject）的拆分在本轮记下的驳回标识，没有时为空
	 */
	private static String getInnerRejectKey(FlowNode forkNode, ExecutionEntity processInstance) {
		int cycle = getEnterForkCycle(forkNode.getId(), processInstance);
		// Cycle 0 means the fork has never been left, so no key is looked up; the key is used only
		// by forks that leave when all meet and whose pass type after an inner reject is reject.
		if (cycle == 0 || !"leavewhenallmeet".equals(forkNode.getOutSet()) || !"reject".equals(forkNode.getPassTypeAfterInnerReject())) {
			return null;
		}
		String rejectKey = getJoinNodeRejectKey(forkNode.getId(), cycle, processInstance);
		// An empty stored string counts as no key.
		return WfUtils.isEmpty(rejectKey) ? null : rejectKey;
	}

	/**
	 * 汇聚条件：全部到达才进入时，已到分支数达到应到分支数（未记应到数时按入线数）
	 */
	public static boolean meetJoinCondition(FlowNode joinNode, int noOfShouldSurvive, int noOfArrived, ExecutionEntity execution) {
		// A non-positive stored count falls back to the incoming flow count, or to 1 when the list
		// is null; e.g. 3 incoming flows with no stored count need 3 arrivals.
		int expected = noOfShouldSurvive > 0 ? noOfShouldSurvive
				: joinNode.getIncomingFlows() == null ? 1 : joinNode.getIncomingFlows().size();
		return noOfArrived >= expected;
	}

	/**
	 * 拆分节点的编号（变量名前缀），模型中无编号时为节点标识
	 */
	public static String getNumber(String forkNodeId, ExecutionEntity processInstance) {
		FlowElement element = ProcessDefinitionUtil.getFlowElement(processInstance.getProcessDefinitionId(), processInstance.getProcessInstanceId(), forkNodeId);
		// Falls back to the node id when the element is missing or has no number, so every
		// variable name gets a prefix.
		return element == null || WfUtils.isEmpty(element.getNumber()) ? forkNodeId : element.getNumber();
	}

	public static int getEnterForkCycle(String forkNodeId, ExecutionEntity processInstance) {
		// The variable name is number_forkCycle; a missing or non-numeric value reads as cycle 0.
		Object value = processInstance.getVariable(getNumber(forkNodeId, processInstance) + "_forkCycle");
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public static void setEnterForkCycle(String forkNodeId, ExecutionEntity processInstance, int cycle) {
		processInstance.setVariable(getNumber(forkNodeId, processInstance) + "_forkCycle", cycle);
	}

	public static Integer getNoOfArrived(String joinFlag, ExecutionEntity processInstance) {
		// Reads through getStoredVariableLocal rather than getVariable; a missing or non-numeric
		// value gives null rather than 0, unlike getEnterForkCycle.
		return toInteger(ExecutionEntityImpl.getStoredVariableLocal(processInstance, joinFlag + "_noOfArrived"));
	}

	public static void setNoOfArrived(String joinFlag, ExecutionEntity processInstance, int noOfArrived) {
		// Counter names use the join flag itself, e.g. F1$2$J1_noOfArrived, so each cycle counts
		// separately.
		processInstance.setVariable(joinFlag + "_noOfArrived", noOfArrived);
	}

	public static void removeNoOfArrived(String joinFlag, ExecutionEntity processInstance) {
		processInstance.removeVariable(joinFlag + "_noOfArrived");
	}

	public static Integer getNoOfShouldSurvive(String joinFlag, ExecutionEntity processInstance) {
		return toInteger(ExecutionEntityImpl.getStoredVariableLocal(processInstance, joinFlag + "_noOfShouldSurvive"));
	}

	public static void setNoOfShouldSurvive(String joinFlag, ExecutionEntity processInstance, int noOfShouldSurvive) {
		processInstance.setVariable(joinFlag + "_noOfShouldSurvive", noOfShouldSurvive);
	}

	public static void removeNoOfShouldSurvive(String joinFlag, ExecutionEntity processInstance) {
		processInstance.removeVariable(joinFlag + "_noOfShouldSurvive");
	}

	/**
	 * 汇聚标识的到达记录（应到、已到分支数与第一个到达的执行实例）全部删除
	 */
	public static void removeJoinArrivals(String joinFlag, ExecutionEntity processInstance) {
		// Clears all three keys for one flag; flags of other cycles are untouched.
		removeNoOfShouldSurvive(joinFlag, processInstance);
		removeNoOfArrived(joinFlag, processInstance);
		removeFirstEnterJoinExecution(joinFlag, processInstance);
	}

	public static Long getFirstEnterJoinExecution(String joinFlag, ExecutionEntity processInstance) {
		Object value = ExecutionEntityImpl.getStoredVariableLocal(processInstance, joinFlag + "_firstEnterExecution");
		// Converted to Long so it can be compared by equals with an execution id, as
		// removeJoinedExecutions does.
		return value instanceof Number ? ((Number) value).longValue() : null;
	}

	public static void setFirstEnterJoinExecution(String joinFlag, ExecutionEntity processInstance, Long executionId) {
		processInstance.setVariable(joinFlag + "_firstEnterExecution", executionId);
	}

	public static void removeFirstEnterJoinExecution(String joinFlag, ExecutionEntity processInstance) {
		processInstance.removeVariable(joinFlag + "_firstEnterExecution");
	}

	/**
	 * 拆分内部驳回时记下的驳回标识（驳回到的节点或汇聚标识）
	 */
	public static String getJoinNodeRejectKey(String forkNodeId, int cycle, ExecutionEntity processInstance) {
		return (String) processInstance.getVariable(rejectKeyName(forkNodeId, cycle, processInstance));
	}

	public static void setJoinNodeRejectKey(String forkNodeId, int cycle, ExecutionEntity processInstance, String rejectKey) {
		processInstance.setVariable(rejectKeyName(forkNodeId, cycle, processInstance), rejectKey);
	}

	/**
	 * 删除驳回标识；includeEarlier 为 true 时连同更早轮次的一起删除
	 */
	public static void removeJoinNodeRejectKey(String forkNodeId, int cycle, ExecutionEntity processInstance, boolean includeEarlier) {
		// With includeEarlier, the loop starts at cycle 1, so cycle 3 removes the keys of cycles
		// 1, 2 and 3; otherwise it removes only cycle 3. With includeEarlier and cycle 0, nothing
		// is removed.
		for (int c = includeEarlier ? 1 : cycle; c <= cycle; c++) {
			processInstance.removeVariable(rejectKeyName(forkNodeId, c, processInstance));
		}
	}

	/**
	 * 拆分某分支在某轮的结果（如 reject）
	 */
	public static String getItemForkResult(String forkNodeId, String branchNodeId, int cycle, ExecutionEntity processInstance) {
		// The name is number_cycle_branchNodeId_forkResult, e.g. F1_2_N5_forkResult; the value is
		// cast to String.
		return (String) processInstance.getVariable(String.format("%s_%s_%s_forkResult", getNumber(forkNodeId, processInstance), cycle, branchNodeId));
	}

	public static void setItemForkResult(String forkNodeId, String branchNodeId, int cycle, ExecutionEntity processInstance, String result) {
		processInstance.setVariable(String.format("%s_%s_%s_forkResult", getNumber(forkNodeId, processInstance), cycle, branchNodeId), result);
	}

	private static String rejectKeyName(String forkNodeId, int cycle, ExecutionEntity processInstance) {
		// The name is number_cycle_forkRejectKey, e.g. F1_2_forkRejectKey.
		return String.format("%s_%s_%s", getNumber(forkNodeId, processInstance), cycle, "forkRejectKey");
	}

	private static Integer toInteger(Object value) {
		// Missing and non-numeric values both map to null.
		return value instanceof Number ? ((Number) value).intValue() : null;
	}
}
