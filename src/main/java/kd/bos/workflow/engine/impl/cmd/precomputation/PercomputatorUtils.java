/*
 * Keeps one prediction result per node (audit number, decision, assignees, execution type) in a
 * map keyed by node id, and reads those results back for later nodes. addNodeDesc writes into a
 * PreComputatorExecutionEntityImpl's temp map. Readers take the map from that entity, else from
 * the transient variable PERCOMPUTATION_CTX, else an empty map. getNodeTask and
 * getNodeOutgoingSequences both call getLastAssignee and turn the map into per-node lookups for
 * the task's participants and the flow conditions' macros. A node's result therefore has to be
 * recorded before a later node's task or exits are computed.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 预计算工具：记录节点的预计算结果，按暂存结果取上一处理人、计算节点任务与出口线。
 */
public class PercomputatorUtils {

    /**
     * Transient variable key under which a node-id-to-NodeTempVariable map is read when the scope
     * is not a precomputation execution.
     */
    public static final String PERCOMPUTATION_CTX = "percomputation_ctx";
    /**
     * Execution type of a node passed automatically; getLastAssignee passes over such nodes even
     * when they have assignees.
     */
    private static final String BY_AUTO = "byAuto";

    private PercomputatorUtils() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, NodeTempVariable> getTempVariables(VariableScope execution) {
        if (execution instanceof PreComputatorExecutionEntityImpl) {
            return ((PreComputatorExecutionEntityImpl) execution).getTempVariableMap();
        }
        // A null scope, or a missing or non-map transient value, ends in an empty map, so every
        // lookup below finds nothing.
        Object ctx = execution == null ? null : execution.getTransientVariable(PERCOMPUTATION_CTX);
        return ctx instanceof Map ? (Map<String, NodeTempVariable>) ctx : new HashMap<>();
    }

    /**
     * 记录节点的预计算结果：审批决策、处理人与执行方式。
     */
    public static void addNodeDesc(String nodeId, String auditNumber, String decision, List<Long> assignees,
        String executionType, PreComputatorExecutionEntityImpl execution) {
        Map<String, NodeTempVariable> temps = execution.getTempVariableMap();
        // With no temp map on the execution the result is dropped and nothing is recorded.
        if (temps == null) {
            return;
        }
        // An existing entry for the node is reused rather than replaced, so whatever else it
        // already holds, such as its predecessor ids, stays.
        NodeTempVariable var = temps.computeIfAbsent(nodeId, k -> new NodeTempVariable());
        var.setNodeId(nodeId);
        var.setResult(auditNumber, decision, assignees, executionType);
    }

    /**
     * 上一处理人：从当前节点向前找最近一个有处理人（非自动通过）的节点，返回其处理人（逗号分隔）。
     */
    public static Object getLastAssignee(String currentNode, VariableScope execution) {
        Map<String, NodeTempVariable> temps = getTempVariables(execution);
        NodeTempVariable current = currentNode == null ? null : temps.get(currentNode);
        if (current == null) {
            return null;
        }
        // Breadth-first search from the current node's predecessors; the current node itself is
        // never a candidate. Example: C has predecessor B (byAuto, assignees [5]), and B has
        // predecessor A (assignees [7, 8]); B is passed over and "7,8" is returned.
        Deque<String> queue = new ArrayDeque<>(current.getPreNodeIds());
        Set<String> seen = new HashSet<>();
        while (!queue.isEmpty()) {
            String nodeId = queue.poll();
            // The seen set stops endless walks around loops and double visits where branches join.
            if (!seen.add(nodeId)) {
                continue;
            }
            NodeTempVariable var = temps.get(nodeId);
            // A predecessor with no recorded result ends that branch: its own predecessors are not
            // queued.
            if (var == null) {
                continue;
            }
            if (!var.getAssignees().isEmpty() && !BY_AUTO.equals(var.getExecutionType())) {
                return var.getAssignees().stream().map(String::valueOf).collect(Collectors.joining(","));
            }
            queue.addAll(var.getPreNodeIds());
        }
        // Null when no reachable predecessor has assignees outside automatic passing.
        return null;
    }

    /**
     * Node id to audit number, leaving out nodes without one.
     */
    private static Map<String, String> auditNumbers(Map<String, NodeTempVariable> temps) {
        Map<String, String> ret = new HashMap<>();
        temps.forEach((k, v) -> {
            if (v.getAuditNumber() != null) {
                ret.put(k, v.getAuditNumber());
            }
        });
        return ret;
    }

    private static Map<String, String> agreePersons(Map<String, NodeTempVariable> temps) {
        Map<String, String> ret = new HashMap<>();
        temps.forEach((k, v) -> {
            // Only nodes decided "approve" that have assignees; the value is their ids joined by
            // commas, e.g. [7, 8] becomes "7,8".
            if ("approve".equals(v.getDecision()) && !v.getAssignees().isEmpty()) {
                ret.put(k, v.getAssignees().stream().map(String::valueOf).collect(Collectors.joining(",")));
            }
        });
        return ret;
    }

    /**
     * Node id to execution type, leaving out nodes without one.
     */
    private static Map<String, String> executionTypes(Map<String, NodeTempVariable> temps) {
        Map<String, String> ret = new HashMap<>();
        temps.forEach((k, v) -> {
            if (v.getExecutionType() != null) {
                ret.put(k, v.getExecutionType());
            }
        });
        return ret;
    }

    /**
     * 节点的任务（含参与人）：只有人工类节点有任务，其余节点为null。
     */
    public static TaskEntity getNodeTask(FlowNode flowNode, ExecutionEntity execution) {
        // Only user task nodes get a task; any other node yields null without reading the map.
        if (!(flowNode instanceof UserTask)) {
            return null;
        }
        Map<String, NodeTempVariable> temps = getTempVariables(execution);
        Object lastAssign = getLastAssignee(flowNode.getId(), execution);
        return TaskBehaviorUtil.buildTaskEntityWithParticipant(execution, (UserTask) flowNode, auditNumbers(temps),
            agreePersons(temps), lastAssign == null ? null : lastAssign.toString(), executionTypes(temps));
    }

    /**
     * 节点满足条件的出口线：条件成立或未设条件的出口线；都不满足时取默认出口线。动态出口线不参与。
     */
    public static List<SequenceFlow> getNodeOutgoingSequences(FlowNode flowNode, VariableScope variableScope,
        Process process) {
        List<SequenceFlow> flows = new ArrayList<>();
        SequenceFlow defaultFlow = null;
        Map<String, NodeTempVariable> temps = getTempVariables(variableScope);
        Object lastAssign = getLastAssignee(flowNode.getId(), variableScope);
        for (SequenceFlow flow : flowNode.getOutgoingFlows()) {
            // Dynamic flows are left out entirely, even if one is the node's default flow.
            if (flow.isDynamic()) {
                continue;
            }
            // The default flow is held aside and not evaluated; it is used only when no other flow
            // qualifies.
            if (flow.getId().equals(flowNode.getDefaultFlow())) {
                defaultFlow = flow;
                continue;
            }
            // A conditional rule's expression takes precedence over the plain condition
            // expression.
            String expression = flow.getConditionalRule() == null ? flow.getConditionExpression()
                : flow.getConditionalRule().getExpression();
            // A flow with no condition is always taken.
            if (WfUtils.isEmpty(expression)) {
                flows.add(flow);
                continue;
            }
            // Macros in the condition are replaced with the recorded results of earlier nodes
            // before the expression is evaluated.
            expression = ConditionUtil.handleMacroForCalculateNextNode(expression, auditNumbers(temps),
                agreePersons(temps), lastAssign == null ? null : lastAssign.toString(), executionTypes(temps),
                variableScope);
            if (ConditionUtil.hasTrueCondition(expression, variableScope, null)) {
                flows.add(flow);
            }
        }
        // Every qualifying flow is returned, not just the first. Example: F1 true, F2 true and F3
        // default gives [F1, F2]; with F1 and F2 false it gives [F3]; with no default it gives an
        // empty list.
        if (flows.isEmpty() && defaultFlow != null) {
            flows.add(defaultFlow);
        }
        return flows;
    }
}
