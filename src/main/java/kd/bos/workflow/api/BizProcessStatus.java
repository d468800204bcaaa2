/*
 * Describes where a bill stands in a process: the instance with its type and name, the current
 * node's id and name, a participant name and a status text. It is a plain serializable bean, and
 * every field starts null.
 */
package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * 单据的流程状态：所在流程实例、当前节点及处理人
 */
public class BizProcessStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long processInstanceId;
    private String processType;
    private String processName;
    /**
     * nodeId and currentNodeName are set independently, and nothing here ties the name to the id.
     */
    private String nodeId;
    private String currentNodeName;
    /**
     * One string holds the participant; the class has no list form.
     */
    private String participantName;
    /**
     * Status is free text here; this class defines no allowed values.
     */
    private String status;

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public void setCurrentNodeName(String currentNodeName) {
        this.currentNodeName = currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
