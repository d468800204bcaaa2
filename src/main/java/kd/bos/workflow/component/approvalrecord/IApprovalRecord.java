/*
 * Write-only view of an approval record written from outside: implementers receive the node,
 * comment, user, message, time, type, decision and result through setters, and no getters are
 * offered.
 */
package kd.bos.workflow.component.approvalrecord;

/**
 * 审批记录（外部写入的审批记录）
 */
public interface IApprovalRecord {

    void setActivityId(String activityId);

    void setActivityName(String activityName);

    void setCommentId(Long commentId);

    void setUserId(Long userId);

    void setAssignee(String assignee);

    void setMessage(String message);

    void setTime(String time);

    void setType(String type);

    void setDecisionType(String decisionType);

    void setResultName(String resultName);

    void setResultNumber(String resultNumber);
}
