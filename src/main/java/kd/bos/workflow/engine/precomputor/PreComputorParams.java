/*
 * Collects what a pre-computation of the following nodes starts from, as a serializable bean whose
 * setters store values as given. No field has a default, so each stays null until set.
 */
package kd.bos.workflow.engine.precomputor;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预计算参数: the process instance, definition, bill and current node to pre-compute the following nodes from, and the nodes whose assignees the caller sets (node id → assignees).
 */
public class PreComputorParams implements java.io.Serializable {

    /**
     * Explicit version id for Java serialization of these params.
     */
    private static final long serialVersionUID = 1L;

    private Long procInstId;
    private Long procdefId;
    private DynamicObject dynamicObject;
    private String currentNodeId;
    /**
     * Maps node id to assignee text. Unlike the map fields of the process params classes it is not
     * initialised, so a reader must allow for null.
     */
    private Map<String, String> assignNode;

    public Long getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(Long procInstId) {
        this.procInstId = procInstId;
    }

    public Long getProcdefId() {
        return procdefId;
    }

    public void setProcdefId(Long procdefId) {
        this.procdefId = procdefId;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public String getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(String currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public Map<String, String> getAssignNode() {
        return assignNode;
    }

    public void setAssignNode(Map<String, String> assignNode) {
        this.assignNode = assignNode;
    }
}
