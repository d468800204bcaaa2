package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * One step of the path a user's activity took, as kept in JSON in the user activity history.
 */
public class PathJson {

    private String nodeId;

    private Long actInstId;

    private Long executionId;

    private String joinFlag;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Long getActInstId() {
        return actInstId;
    }

    public void setActInstId(Long actInstId) {
        this.actInstId = actInstId;
    }

    public Long getExecutionId() {
        return executionId;
    }

    public void setExecutionId(Long executionId) {
        this.executionId = executionId;
    }

    public String getJoinFlag() {
        return joinFlag;
    }

    public void setJoinFlag(String joinFlag) {
        this.joinFlag = joinFlag;
    }
}
