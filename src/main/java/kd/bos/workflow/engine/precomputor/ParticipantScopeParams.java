/*
 * Holds the inputs of one node participant calculation as a plain serializable bean. Every field
 * starts null, and its setter stores the given value as is with no check or copy, so callers fill
 * in what the calculation needs before passing it on.
 */
package kd.bos.workflow.engine.precomputor;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 节点参与人范围参数: the scheme, bill, node, process and task whose node participants are calculated.
 */
public class ParticipantScopeParams implements java.io.Serializable {

    /**
     * Explicit version id for Java serialization of these params.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The scheme id is kept as a String, while the definition, instance and task ids below are
     * Long.
     */
    private String schemeId;
    private String businessKey;
    private String currentNodeId;
    private Long procdefId;
    private Long procInstId;
    private Long taskId;
    private DynamicObject dynamicObject;

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(String currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public Long getProcdefId() {
        return procdefId;
    }

    public void setProcdefId(Long procdefId) {
        this.procdefId = procdefId;
    }

    public Long getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(Long procInstId) {
        this.procInstId = procInstId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }
}
