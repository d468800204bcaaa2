/*
 * Predicts the next manual step for a bill by walking forward from a given node. It follows only
 * the outgoing flows whose conditions hold against the bill's data, passes through the other nodes
 * it meets, and collects each user task it reaches. getNextUseableUserTaskNode loads the model,
 * wraps the bill in a variable scope and seeds a visited set. The recursive walk then searches
 * depth-first and adds one map per user task found.
 */
package kd.bos.workflow.engine.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 按单据数据预判下一个人工节点：从某节点出发，按连线条件（以单据为变量域计算）往下走，
 * 越过网关等自动节点，遇到人工节点即为结果（每条可走的路径一个）。
 */
public class GetNextUseableUserTaskNodeUtil {

	/**
	 * These are the keys of each result map: the user task that was reached, and the flow that
	 * entered it.
	 */
	public static final String NEXT_NODE = "nextNode";
	public static final String SEQUENCE_FLOW = "sequenceFlow";

	private GetNextUseableUserTaskNodeUtil() {
	}

	/**
	 * 单据的主键（业务主键）；单据或主键为空时为 null
	 */
	public static String getBusinessKeyFromBillModel(DynamicObject dataEntity) {
		Object pk = dataEntity == null ? null : dataEntity.getPkValue();
		// A key whose text is "0" is handled like a missing key, so both return null.
		return pk == null || "0".equals(pk.toString()) ? null : pk.toString();
	}

	/**
	 * 下一个可到达的人工节点：每项含 nextNode（节点）与 sequenceFlow（到达它的连线）
	 */
	public static List<Map<String, Object>> getNextUseableUserTaskNode(Long processDefinitionId, String nodeId,
			DynamicObject dataEntity) {
		List<Map<String, Object>> result = new ArrayList<>();
		FlowElement start = ProcessDefinitionUtil.getBpmnModelByProcDefId(processDefinitionId).getFlowElement(nodeId);
		// A null element, or one that is not a node (such as a sequence flow), yields an empty
		// list.
		if (!(start instanceof FlowNode)) {
			return result;
		}
		VariableScope scope = new BusinessModelVariableScope(dataEntity);
		// Seeding the set with the start node stops a loop that leads back to it.
		Set<String> visited = new HashSet<>();
		visited.add(start.getId());
		walk((FlowNode) start, scope, visited, result);
		return result;
	}

	private static void walk(FlowNode node, VariableScope scope, Set<String> visited, List<Map<String, Object>> result) {
		for (SequenceFlow flow : node.getOutgoingFlows()) {
			// Dynamic flows are skipped outright; the other flows are taken only when their rule
			// evaluates true against the bill-backed scope.
			if (flow.isDynamic() || !ConditionUtil.hasTrueCondition(flow.getConditionalRule(), scope, null)) {
				continue;
			}
			FlowElement target = flow.getTargetFlowElement();
			// visited.add returns false for a node already seen, so each node is entered once. A
			// user task reachable by two paths is reported only for the first flow found.
			if (!(target instanceof FlowNode) || target instanceof EndEvent || !visited.add(target.getId())) {
				continue;
			}
			// Reaching a user task ends that branch. Any other node, such as a gateway, is
			// descended into.
			if (target instanceof UserTask) {
				Map<String, Object> item = new HashMap<>(2);
				item.put(NEXT_NODE, target);
				item.put(SEQUENCE_FLOW, flow);
				result.add(item);
			} else {
				walk((FlowNode) target, scope, visited, result);
			}
		}
	}
}
