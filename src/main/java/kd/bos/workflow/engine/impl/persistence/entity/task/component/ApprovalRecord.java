/*
 * Holds one approval record as a mutable bean: callers fill it through the setters declared by
 * IApprovalRecord and read it back through the plain getters. The fields are independent and no
 * setter validates or converts anything, so null and empty values are stored and returned
 * unchanged.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import kd.bos.workflow.component.approvalrecord.IApprovalRecord;
import kd.sdk.annotation.SdkPublic;

/**
 * 审批记录实体
 *
 */
@SdkPublic
public class ApprovalRecord implements IApprovalRecord {

    /**
     * Fixed serialization id. If instances are serialized, changing it makes records serialized
     * earlier fail to deserialize.
     */
    private static final long serialVersionUID = -4969579793129192236L;

    private String time;

    private String assignee;

    private String message;

    private String decisionType;

    /**
     * Boxed, so an unset user stays null rather than 0, and callers must check for null before
     * unboxing.
     */
    private Long userId;

    private String activityName;

    private String activityId;

    /**
     * The comment id is a Long here, while ApprovalRecordItem keeps its comment id as a String, so
     * copying between the two needs an explicit conversion.
     */
    private Long commentId;

    private String type;

    /**
     * resultName and resultNumber are set separately and nothing keeps them in step.
     */
    private String resultName;
    private String resultNumber;

    /**
     * Leaves every field null, so the object gets its content only through the setters.
     */
    public ApprovalRecord() {

    }

    public String getTime() {
        return time;
    }

    @Override
    public void setTime(String time) {
        this.time = time;
    }

    public String getAssignee() {
        return assignee;
    }

    @Override
    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    public String getDecisionType() {
        return decisionType;
    }

    @Override
    public void setDecisionType(String decisionType) {
        this.decisionType = decisionType;
    }

    public Long getUserId() {
        return userId;
    }

    @Override
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getActivityName() {
        return activityName;
    }

    @Override
    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getActivityId() {
        return activityId;
    }

    @Override
    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public Long getCommentId() {
        return commentId;
    }

    @Override
    public void setCommentId(Long commentId) {
        this.commentId = commentId;
    }

    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    public String getResultName() {
        return resultName;
    }

    @Override
    public void setResultName(String resultName) {
        this.resultName = resultName;
    }

    public String getResultNumber() {
        return resultNumber;
    }

    @Override
    public void setResultNumber(String resultNumber) {
        this.resultNumber = resultNumber;
    }
}
