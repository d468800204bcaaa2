/*
 * Mutable holder that pairs a process instance id with a list of user ids, and a parent process
 * instance id with its own list of user ids. It has only getters and setters, does no validation,
 * and keeps each list reference exactly as it was passed in.
 */
package kd.bos.workflow.engine.impl.cmd.system.entity;

import java.util.List;

public class UserIdAndProcessInstance {
    private List<Long> userId;
    private Long processInstance;
    /**
     * Filled and read independently of userId and processInstance, so any of the four fields may
     * be null while the others are set.
     */
    private List<Long> parentProcUserIds;
    private Long parentProcInstId;

    public UserIdAndProcessInstance() {
    }

    public List<Long> getUserId() {
        return this.userId;
    }

    public void setUserId(List<Long> userId) {
        this.userId = userId;
    }

    public Long getProcessInstance() {
        return this.processInstance;
    }

    public void setProcessInstance(Long processInstance) {
        this.processInstance = processInstance;
    }

    public List<Long> getParentProcUserIds() {
        return this.parentProcUserIds;
    }

    public void setParentProcUserIds(List<Long> parentProcUserIds) {
        this.parentProcUserIds = parentProcUserIds;
    }

    public Long getParentProcInstId() {
        return this.parentProcInstId;
    }

    public void setParentProcInstId(Long parentProcInstId) {
        this.parentProcInstId = parentProcInstId;
    }
}
