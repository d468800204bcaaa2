/*
 * Carries the arguments for completing a task as a serializable bean; its accessors only store and
 * return values, and nothing here says which fields are required or checks that taskId,
 * businessKey and nodeId agree.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 提交任务参数
 */
public class CompleteTaskParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private String businessKey;
    private String nodeId;
    /**
     * Nullable Long; null means no user was set.
     */
    private Long userId;
    /**
     * Primitive boolean, so it is false unless setCheckUser(true) is called.
     */
    private boolean checkUser;
    private String decOptionNumber;
    private String auditMessage;
    /**
     * The map is stored and returned as the same instance, not copied, so later changes to the
     * caller's map show up here; it is null until set.
     */
    private Map<String, Object> variables;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public boolean isCheckUser() {
        return checkUser;
    }

    public void setCheckUser(boolean checkUser) {
        this.checkUser = checkUser;
    }

    public String getDecOptionNumber() {
        return decOptionNumber;
    }

    public void setDecOptionNumber(String decOptionNumber) {
        this.decOptionNumber = decOptionNumber;
    }

    public String getAuditMessage() {
        return auditMessage;
    }

    public void setAuditMessage(String auditMessage) {
        this.auditMessage = auditMessage;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }
}
