/*
 * Accumulates what precomputation learns about one node. addPreNodeId records the node key and the
 * nodes it was reached from, and setResult stores the audit result. The flow element and task are
 * transient, so after serialization only the keys, the predecessor set, the result fields and the
 * assignee list remain.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 预计算时一个节点的暂存信息：前序节点、节点任务、审批结果与处理人。
 */
public class NodeTempVariable implements Serializable {
    private static final long serialVersionUID = 1L;

    private String nodeId;
    /**
     * Transient: this comes back null after deserialization and must be set again.
     */
    private transient FlowElement currentFlowElement;
    private transient TaskEntity currentTask;
    /**
     * Insertion-ordered and duplicate-free. The getter hands out this live set, so callers can
     * change it.
     */
    private final Set<String> preNodeIds = new LinkedHashSet<>();
    private String auditNumber;
    private String decision;
    private String executionType;
    /**
     * Starts as an empty list; setResult never leaves it null.
     */
    private List<Long> assignees = new ArrayList<>();

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public FlowElement getCurrentFlowElement() {
        return currentFlowElement;
    }

    public void setCurrentFlowElement(FlowElement currentFlowElement) {
        this.currentFlowElement = currentFlowElement;
    }

    public TaskEntity getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(TaskEntity currentTask) {
        this.currentTask = currentTask;
    }

    /**
     * Records that the node was reached from preNodeId.
     */
    public void addPreNodeId(String nodeId, String preNodeId) {
        // This also overwrites nodeId, so the last call decides it. A null preNodeId records the
        // node without adding a predecessor.
        this.nodeId = nodeId;
        if (preNodeId != null) {
            preNodeIds.add(preNodeId);
        }
    }

    public Set<String> getPreNodeIds() {
        return preNodeIds;
    }

    public String getAuditNumber() {
        return auditNumber;
    }

    public String getDecision() {
        return decision;
    }

    public String getExecutionType() {
        return executionType;
    }

    public List<Long> getAssignees() {
        return assignees;
    }

    /**
     * Package-private, so only classes in the precomputation package can set the result.
     */
    void setResult(String auditNumber, String decision, List<Long> assignees, String executionType) {
        this.auditNumber = auditNumber;
        this.decision = decision;
        // Copies the list, so later changes to the caller's list don't reach this node; a null
        // list becomes an empty one.
        this.assignees = assignees == null ? new ArrayList<>() : new ArrayList<>(assignees);
        this.executionType = executionType;
    }
}
