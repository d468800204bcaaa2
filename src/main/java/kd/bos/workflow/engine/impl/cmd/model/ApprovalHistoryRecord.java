/*
 * Extends ApprovalRecordItem with a process instance id and a call-activity flag. setGroupId
 * forwards to the inherited setGroup, so the group can also be set under that name.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;

/**
 * 审批历史记录：审批记录条目，可为调用子流程节点的记录（callActivity，procInstId 为子流程实例）。
 */
public class ApprovalHistoryRecord extends ApprovalRecordItem {

    private String procInstId;
    /**
     * Defaults to false until set.
     */
    private boolean callActivity;

    public String getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(String procInstId) {
        this.procInstId = procInstId;
    }

    public boolean isCallActivity() {
        return callActivity;
    }

    public void setCallActivity(boolean callActivity) {
        this.callActivity = callActivity;
    }

    /**
     * The group id is the group of the record.
     */
    public void setGroupId(String groupId) {
        setGroup(groupId);
    }
}
