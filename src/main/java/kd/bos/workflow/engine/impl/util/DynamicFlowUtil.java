/*
 * Reads and writes the execution variables that drive dynamic routing (jumps, rejections, returns
 * to the rejecting node), and decides whether a node is skipped. When a node is entered,
 * extraCurNodeVariablesByDynType copies the routing variables onto the execution and strips the
 * current node's prefix from variables aimed at it. When the node is left,
 * removeTransferedVariablesFromPrevNodeWhenGoingoutCurNode clears that same set. The isSkipTask
 * overloads combine, in a fixed priority, the first-node check, the transient skipReason, the
 * rejectInnerAfterNodes list and the model's skip condition. getLastNode and getUpperLevel build
 * rejection targets from lastUserDealNode or from the model's preceding nodes.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.SkipReasonEnum;
import kd.bos.workflow.engine.impl.bpmn.behavior.SkipInfo;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 动态流转（跳转、驳回、驳回后返回、强制终止等）时的节点处理：跳过判断、动态变量、驳回目标
 */
public class DynamicFlowUtil {

	/**
	 * Execution-local variable naming the last handled user node; its value may also be START or
	 * one of the start-process constants, which isFirstNode and getLastNode treat as meaning that
	 * no user node has been handled yet.
	 */
	private static final String LAST_USER_DEAL_NODE = "lastUserDealNode";
	private static final String START = "start";
	private static final String DYNAMIC_VARIABLES = "dynamicVariables";
	private static final String SKIP_REASON = "skipReason";
	private static final String CUSTOM_NEXT_PARTICIPANT = "customNextNodeParticipant";
	private static final String REJECT_BACK_TO_NODE = "rejectBackToNode";
	private static final String REJECT_INNER_NODES = "rejectInnerAfterNodes";
	/** 动态流转时记在执行实例上、离开节点时去掉的变量 */
	private static final String[] TRANSFERED_VARIABLES = {VariableConstants.DYNTYPE, VariableConstants.NEXTNODEID,
			VariableConstants.DYNPARTICIPANT, DYNAMIC_VARIABLES, CUSTOM_NEXT_PARTICIPANT};

	private DynamicFlowUtil() {
	}

	/**
	 * 当前动态流转的类型（dynType），没有动态流转时为空
	 */
	public static String getDynamicType(ExecutionEntity execution) {
		Object type = execution.getVariable(VariableConstants.DYNTYPE);
		// Any non-null value is turned into its string form; a null result is what
		// extraCurNodeVariablesByDynType takes to mean that no dynamic routing is in progress.
		return type == null ? null : type.toString();
	}

	/**
	 * 动态流转时设置的变量（dynamicVariables 中的值，其次为同名变量）
	 */
	public static String getDynamicVariableValue(ExecutionEntity execution, String name) {
		Object dynamic = execution.getVariable(DYNAMIC_VARIABLES);
		if (dynamic != null) {
			// dynamicVariables may be stored as JSON text or as a Map, and either form becomes a
			// JSONObject. A key that is present wins even when its value is null, in which case
			// null is returned with no fallback; for example, with dynamicVariables {"amount":"5"}
			// and a variable amount=3, the result is "5".
			JSONObject values = dynamic instanceof String ? JSON.parseObject((String) dynamic) : new JSONObject(castMap(dynamic));
			if (values.containsKey(name)) {
				return values.getString(name);
			}
		}
		// Reached when there is no dynamicVariables, or when it lacks the name; the ordinary
		// variable of that name is used instead.
		Object value = execution.getVariable(name);
		return value == null ? null : value.toString();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Object value) {
		// A value that is not a Map gives an empty map, so dynamicVariables or dynNodeInfo of any
		// other type behaves as if it held no entries.
		return value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
	}

	/**
	 * 按动态类型提取当前节点的变量：带动态类型时，动态流转的变量（类型、目标节点等）记到当前执行实例上，离开节点时按它们流转；
	 * 动态流转到当前节点时，带“节点标识.”前缀的变量是给当前节点的，取出去掉前缀
	 */
	public static Map<String, Object> extraCurNodeVariablesByDynType(ExecutionEntity execution, Map<String, Object> variables) {
		// Works on a copy, so the caller's map is never changed, and a null map yields an empty
		// result.
		Map<String, Object> result = variables == null ? new HashMap<>() : new HashMap<>(variables);
		// Runs only when the incoming variables carry a dynType. Each routing variable that is
		// non-null is saved locally on the execution, so the step that runs on leaving the node
		// can find and clear it.
		if (execution != null && result.get(VariableConstants.DYNTYPE) != null) {
			for (String name : TRANSFERED_VARIABLES) {
				if (result.get(name) != null) {
					execution.setVariableLocal(name, result.get(name));
				}
			}
		}
		// Uses the execution's dynType, which the loop above may just have set. Prefixed variables
		// are therefore unwrapped only during dynamic routing, and only while the execution sits
		// on a node.
		if (execution == null || getDynamicType(execution) == null || execution.getCurrentActivityId() == null) {
			return result;
		}
		String prefix = execution.getCurrentActivityId() + ".";
		// Iterates over a snapshot because the loop removes and adds entries in result. For
		// example, on node approve2 the entry 'approve2.amount'=5 becomes 'amount'=5 and
		// overwrites any unprefixed amount.
		for (Map.Entry<String, Object> entry : new HashMap<>(result).entrySet()) {
			if (entry.getKey().startsWith(prefix)) {
				result.remove(entry.getKey());
				result.put(entry.getKey().substring(prefix.length()), entry.getValue());
			}
		}
		return result;
	}

	/**
	 * 离开当前节点时去掉上一节点动态传入的变量
	 */
	public static void removeTransferedVariablesFromPrevNodeWhenGoingoutCurNode(ExecutionEntity execution) {
		for (String name : TRANSFERED_VARIABLES) {
			// Removes each name at local scope, which is where extraCurNodeVariablesByDynType
			// stored them.
			execution.removeVariableLocal(name);
		}
	}

	/**
	 * 提交时指定的下一节点参与人（JSON）
	 */
	public static String getCustomNextNodeParticipant(ExecutionEntity execution) {
		Object value = execution.getVariable(CUSTOM_NEXT_PARTICIPANT);
		return value == null ? null : value.toString();
	}

	/**
	 * 动态修改时为节点设置的属性（如优先级、无参与人时跳过）
	 */
	public static Object getDynNodeInfoByAttr(ExecutionEntity execution, String nodeId, String attr) {
		Object info = execution.getVariable(VariableConstants.DYNNODEINFO);
		if (info == null) {
			return null;
		}
		// dynNodeInfo maps node ids to attribute objects and is stored either as JSON text or as a
		// Map; a missing variable, node or attribute gives null.
		JSONObject nodes = info instanceof String ? JSON.parseObject((String) info) : new JSONObject(castMap(info));
		JSONObject node = nodes.getJSONObject(nodeId);
		return node == null ? null : node.get(attr);
	}

	/**
	 * 动态跳转时当前节点不产生任务、直接跳过
	 */
	public static boolean isSkipCurNode(ExecutionEntity execution) {
		// Only the transient skipReason counts; a null execution or an empty reason means the node
		// is not skipped.
		return execution != null && WfUtils.isNotEmpty((String) execution.getTransientVariable(SKIP_REASON));
	}

	/**
	 * 节点是否被跳过（动态跳转、强制终止等），带跳过原因
	 */
	public static SkipInfo isSkipNode(ExecutionEntity execution) {
		String reason = (String) execution.getTransientVariable(SKIP_REASON);
		// The first-node flag is always false here; isSkipTask for user tasks overwrites it with
		// its own result before returning.
		return new SkipInfo(WfUtils.isNotEmpty(reason), reason, false);
	}

	/**
	 * 人工/审批节点是否跳过：第一个人工节点（提交人节点）、动态跳过、驳回后免审的节点、满足跳过条件
	 */
	public static SkipInfo isSkipTask(UserTask userTask, TaskEntity task, ExecutionEntity execution) {
		boolean firstNode = isFirstNode(userTask, execution);
		// The order of the checks matters. A return to this node after a rejection wins over every
		// other rule, even the first-node rule, so the node is handled again. Next, a plain user
		// task that is the first node is skipped. Then come the dynamic skipReason, membership in
		// rejectInnerAfterNodes and finally the model's skip condition.
		if (rejectBackNotSkip(execution, userTask.getId())) {
			return new SkipInfo(false, "RejectToBackNotSkip", firstNode);
		}
		// Other UserTask subtypes that fail instanceofUserTaskOnly are not skipped by this rule
		// and fall through to the later checks.
		if (firstNode && BpmnModelUtil.instanceofUserTaskOnly(userTask.getType())) {
			return new SkipInfo(true, SkipReasonEnum.FIRSTUSERTASK.getNumber(), true);
		}
		SkipInfo dynamic = isSkipNode(execution);
		if (dynamic.isSkip()) {
			dynamic.setFirstNode(firstNode);
			return dynamic;
		}
		// Passes remove=false, so the node id stays in rejectInnerAfterNodes; only a caller that
		// passes true takes it out of the list.
		if (skipRejectInnerAfterNode(execution, userTask, false)) {
			return new SkipInfo(true, SkipReasonEnum.DYNAMICJUMP.getNumber(), firstNode);
		}
		// The skip condition is evaluated against the task when one is given, otherwise against
		// the execution, under a condition-instance key built from the node number and "skip".
		if (ConditionUtil.isConditionAvailable(userTask.getSkipCondition())
				&& ConditionUtil.hasTrueCondition(userTask.getSkipCondition(), task != null ? task : execution,
						ConditionUtil.getConInstKey(userTask.getNumber(), "skip"))) {
			return new SkipInfo(true, SkipReasonEnum.MEETSKIPCONDITION.getNumber(), firstNode);
		}
		// Not skipped: the reason is empty, but the first-node flag is still reported.
		return new SkipInfo(false, "", firstNode);
	}

	/**
	 * 调用活动是否跳过：动态跳过或满足跳过条件
	 */
	public static SkipInfo isSkipTask(CallActivity callActivity, TaskEntity task, ExecutionEntity execution) {
		// Call activities have no first-node or rejection rules, and the firstNode flag is always
		// false. The skip condition is evaluated on the execution even when a task is passed in.
		SkipInfo dynamic = isSkipNode(execution);
		if (dynamic.isSkip()) {
			return dynamic;
		}
		if (ConditionUtil.isConditionAvailable(callActivity.getSkipCondition())
				&& ConditionUtil.hasTrueCondition(callActivity.getSkipCondition(), execution,
						ConditionUtil.getConInstKey(callActivity.getNumber(), "skip"))) {
			return new SkipInfo(true, SkipReasonEnum.MEETSKIPCONDITION.getNumber(), false);
		}
		return new SkipInfo(false, "", false);
	}

	private static boolean isFirstNode(FlowNode node, ExecutionEntity execution) {
		Object last = execution.getVariableLocal(LAST_USER_DEAL_NODE);
		// 流程刚启动（尚未经过人工节点）时按模型判断
		boolean justStarted = last == null || VariableConstants.STARTPROCESSINSTANCE.equals(last)
				|| VariableConstants.STARTSTRONGCONTROL.equals(last);
		// START counts as first whatever the model says. No value, or a start-process marker,
		// defers to the model's view of the first node. Any other node id means a user node was
		// already handled, so the result is false.
		return START.equals(last) || (justStarted && BpmnModelUtil.isFirstNodeByModel(node));
	}

	/**
	 * 驳回后返回到驳回节点时，该节点不跳过
	 */
	public static boolean rejectBackNotSkip(ExecutionEntity execution, String nodeId) {
		// True only while dynType is back-to-reject-node and this node is the recorded
		// rejectBackToNode; rejectBackNeedAgainCalculatorPartcipant reuses exactly this test.
		return VariableConstants.DYNTYPE_BACKTOREJECTNODE.equals(getDynamicType(execution))
				&& nodeId.equals(execution.getVariable(REJECT_BACK_TO_NODE));
	}

	/**
	 * 驳回到拆分内部后，驳回点之后已审批过的节点可以跳过（记录在 rejectInnerAfterNodes 中）
	 */
	public static boolean skipRejectInnerAfterNode(ExecutionEntity execution, FlowNode node, boolean remove) {
		Object nodes = execution.getVariable(REJECT_INNER_NODES);
		if (nodes == null) {
			return false;
		}
		// The variable holds comma-separated node ids. For example, with 'a,b,c', node b and
		// remove=true, the list is written back without b through setVariable.
		List<String> ids = new ArrayList<>(java.util.Arrays.asList(nodes.toString().split(",")));
		boolean skip = ids.contains(node.getId());
		if (skip && remove) {
			ids.remove(node.getId());
			execution.setVariable(REJECT_INNER_NODES, WfUtils.listToString(ids, ","));
		}
		return skip;
	}

	/**
	 * 驳回后返回到本节点时，需按历史重新计算参与人
	 */
	public static boolean rejectBackNeedAgainCalculatorPartcipant(ExecutionEntity execution, String nodeId) {
		return rejectBackNotSkip(execution, nodeId);
	}

	/**
	 * 驳回到“上一节点”：任务上一次处理的人工节点
	 */
	public static List<SelectNodesModel> getLastNode(TaskEntity task) {
		List<SelectNodesModel> nodes = new ArrayList<>();
		ExecutionEntity execution = task.getExecution();
		Object last = execution == null ? null : execution.getVariableLocal(LAST_USER_DEAL_NODE);
		// START and the literal startProcessInstance marker give an empty list. So does a
		// last-node id that is absent from the model or is not a UserTask, because instanceof is
		// false for null.
		if (last != null && !START.equals(last) && !"startProcessInstance".equals(last)) {
			FlowElement element = ProcessDefinitionUtil.getFlowElement(task.getProcessDefinitionId(), task.getProcessInstanceId(), last.toString());
			if (element instanceof UserTask) {
				nodes.add(toSelectNode(element));
			}
		}
		return nodes;
	}

	/**
	 * 驳回到“上一级”：模型中当前节点之前的人工节点
	 */
	public static List<SelectNodesModel> getUpperLevel(TaskEntity task) {
		List<SelectNodesModel> nodes = new ArrayList<>();
		// Uses the instance-aware model, so dynamically merged nodes are included; only the
		// previous nodes that are UserTasks are kept.
		for (FlowElement element : ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId())
				.getPreviousNodes(task.getTaskDefinitionKey())) {
			if (element instanceof UserTask) {
				nodes.add(toSelectNode(element));
			}
		}
		return nodes;
	}

	private static SelectNodesModel toSelectNode(FlowElement element) {
		SelectNodesModel node = new SelectNodesModel();
		node.setId(element.getId());
		// id and itemId both carry the element id.
		node.setItemId(element.getId());
		node.setName(element.getName());
		node.setNumber(element.getNumber());
		return node;
	}
}
