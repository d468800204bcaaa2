/*
 * Contract for one entry in an approval record list. Getters expose the task, node, comment, user,
 * owner, message, time, type, result, decision and source. Setters let callers fill in display
 * data such as names, avatar, signature, state, attachments and custom links. Some values, among
 * them the owner name, open id, state and business key, can only be set through this interface,
 * not read.
 */
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

/**
 * 审批记录条目
 */
public interface IApprovalRecordItem {

    String getTaskId();

    String getActivityId();

    String getActivityName();

    void setActivityName(String activityName);

    String getSubactivityname();

    String getGroupId();

    String getCommentId();

    void setCommentId(String commentId);

    Long getUserId();

    Long getOwnerId();

    void setOwnerName(String ownerName);

    String getAssignee();

    void setAssignee(String assignee);

    String getUserStr();

    void setUserStr(String userStr);

    String getAvatar();

    void setAvatar(String avatar);

    void setOpenId(String openId);

    String getMessage();

    void setMessage(String message);

    String getTime();

    String getType();

    void setType(String type);

    String getResult();

    void setResult(String result);

    String getDecisionType();

    String getSource();

    void setState(String state);

    boolean isDelegate();

    void setCoordinate(boolean isCoordinate);

    void setShowTransferRecord(boolean showTransferRecord);

    void setBizIdentifyKey(String bizIdentifyKey);

    String getSignature();

    void setSignature(String signature);

    void setAttachments(List<ApprovalAttachmentInfo> attachments);

    void setLinks(List<CustomizeLink> links);
}
