/*
 * Serializable description of where one node sits among fork and join nodes. It holds the node id,
 * the fork structure it belongs to, the nearest fork and join nodes, whether the node is itself a
 * fork or a join node, and the ids of the paired fork and join nodes. Fields are set and read
 * through plain accessors with no checks, so the code that fills the object must keep the pair ids
 * consistent with the two flags.
 */
package kd.bos.workflow.domain.model;

import java.io.Serializable;

/**
 * 节点所在的拆分/汇聚结构：最近的拆分、汇聚节点及配对节点
 */
public class NodeForkJoinModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nodeId;
    /**
     * Kept as plain text; its format is not interpreted here.
     */
    private String forkStructure;
    private String latestForkNode;
    private String latestJoinNode;
    private boolean forkNode;
    private boolean joinNode;
    private String pairForkNodeId;
    private String pairJoinNodeId;

    public NodeForkJoinModel() {
    }

    /**
     * Sets only the node id; every other field stays null or false until set.
     */
    public NodeForkJoinModel(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getForkStructure() {
        return forkStructure;
    }

    public void setForkStructure(String forkStructure) {
        this.forkStructure = forkStructure;
    }

    public String getLatestForkNode() {
        return latestForkNode;
    }

    public void setLatestForkNode(String latestForkNode) {
        this.latestForkNode = latestForkNode;
    }

    public String getLatestJoinNode() {
        return latestJoinNode;
    }

    public void setLatestJoinNode(String latestJoinNode) {
        this.latestJoinNode = latestJoinNode;
    }

    public boolean isForkNode() {
        return forkNode;
    }

    public void setForkNode(boolean forkNode) {
        this.forkNode = forkNode;
    }

    public boolean isJoinNode() {
        return joinNode;
    }

    public void setJoinNode(boolean joinNode) {
        this.joinNode = joinNode;
    }

    public String getPairForkNodeId() {
        return pairForkNodeId;
    }

    public void setPairForkNodeId(String pairForkNodeId) {
        this.pairForkNodeId = pairForkNodeId;
    }

    public String getPairJoinNodeId() {
        return pairJoinNodeId;
    }

    public void setPairJoinNodeId(String pairJoinNodeId) {
        this.pairJoinNodeId = pairJoinNodeId;
    }
}
