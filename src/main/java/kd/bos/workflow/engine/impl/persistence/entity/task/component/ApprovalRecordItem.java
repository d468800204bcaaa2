/*
 * Carries one row of an approval history as a mutable bean that callers and script code fill and
 * read through accessors. It gathers who acted (assignee, user and owner ids, open id, avatar,
 * name formats), where (activity, node type, process and instance ids), what was decided (result,
 * decision types, message, signature, attachments, links) and when (raw and formatted times, task
 * durations). Each setter stores its argument as given and no field is derived from another. Items
 * can nest through currentApprovalRecordItem, and toString renders a hand-written list of fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

import java.util.List;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.CustomizeLink;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.sdk.annotation.SdkPublic;

/**
 * 审批记录实体
 *
 */
@KSObject
@SdkPublic
public class ApprovalRecordItem implements IApprovalRecordItem {

    /**
     * Fixed serialization id. If instances are serialized, changing it makes items serialized
     * earlier fail to deserialize.
     */
    private static final long serialVersionUID = -5219470063581241996L;
    private String result;
    private String openId;
    private String time;
    private String assignee;
    private String avatar;
    private String message;
    private String decisionType;
    /**
     * Boxed Long, so null means no user was set, and callers must check for null before unboxing
     * or comparing it as a number.
     */
    private Long userId;
    private String taskId;
    private String groupDecisionType;
    /**
     * Backs both getGroup and getGroupId, so setGroup changes what either of them returns.
     */
    private String group;
    private String activityName;
    /**
     * Stored next to activityName but never derived from it, so the two must be set separately.
     */
    private String originalActivityName;
    private String activityId;
    private String state;
    private String subactivityname;
    /**
     * A primitive flag, so it reads false until setCoordinate is called.
     */
    private boolean coordinate;
    private String userStr;
    /**
     * ownerId and ownerIdStr are separate fields, and setting one never updates the other. Code
     * that sets the owner must fill both if both are read later.
     */
    private Long ownerId;
    private String ownerIdStr;
    private String ownerName;
    private String handleState;
    private boolean isArtificialNodeField;// 是否人工节点
    private List<ApprovalAttachmentInfo> attachments; // 附件列表。
    private String currentUserId;
    private String bizIdentifyKey;
    /**
     * Reads false until setShowTransferRecord is called.
     */
    private boolean showTransferRecord;
    /**
     * 节点类型。
     */
    private String nodeType;
    /**
     * Child items of the same interface type, so one record can carry nested records. The list is
     * held by reference, not copied.
     */
    private List<IApprovalRecordItem> currentApprovalRecordItem;
    private Long formatTime;// 提交时间
    private String formatStrTime;// 提交时间格式化
    private String addSignMsg;
    private List<CustomizeLink> links;
    private boolean showUserNameFormat;
    private String coordInviteOpinion;
    /**
     * Kept as a String here, while ApprovalRecord stores its comment id as a Long, so moving
     * values between the two needs a conversion.
     */
    private String commentId;
    private String procInstId;
    private boolean callActivity;
    private String terminalWay;
    private String type;
    private String note;
    /**
     * A primitive flag that defaults to false. Its accessors are getIsPublic and setIsPublic.
     */
    private boolean isPublic;
    /** 来源，操作人是哪个单据的参与者，审批流或转审单 */
    private String participantSource;
    /**
     * 转审单或审批流显示 编号(姓名)，因为后台匹配人员需要用到
     * 协作中显示 姓名/编号
     */
    private String userNameFormat;

    /**
     * entityNumber and businessKey are plain stored values with no link to procInstId or
     * procDefId.
     */
    private String entityNumber;

    private String businessKey;

    private String source;
    private String scene;
    /**
     * 委托的审批记录
     */
    private boolean delegate;

    private String processCode;

    private String processName;

    private String processVersion;

    private String procDefId;

    private String endType;

    /**
     * Held by reference, so changes the caller makes to the list after setting it are visible
     * through this item.
     */
    private List<String> trusteeOpenIds;

    /**
     * 原始信息（识别到签名前的信息）
     */
    private String originalMessage;

    /**
     * ‘社交签名’字段 （不包含'${}'包含的动态字段）
     */
    private String signature;

    /**
     *  主子流的跨租户信息
     */
    private String subCrossTenantInfo = "";

    private String category;

    private String executionType;

    private String taskCreateDateFormat;

    private String taskEndTimeFormat;

    /**
     * taskDuration and taskRealDuration are boxed and stay null until set. Neither is computed
     * from the create-date or end-time strings.
     */
    private Long taskDuration;

    private Long taskRealDuration;

    /**
     * The accessors from here through setOwnerIdStr carry no KSMethod tag, unlike most of the
     * accessors further down.
     */
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getExecutionType() {
        return executionType;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    public String getTaskCreateDateFormat() {
        return taskCreateDateFormat;
    }

    public void setTaskCreateDateFormat(String taskCreateDateFormat) {
        this.taskCreateDateFormat = taskCreateDateFormat;
    }

    public String getTaskEndTimeFormat() {
        return taskEndTimeFormat;
    }

    public void setTaskEndTimeFormat(String taskEndTimeFormat) {
        this.taskEndTimeFormat = taskEndTimeFormat;
    }

    public Long getTaskDuration() {
        return taskDuration;
    }

    public void setTaskDuration(Long taskDuration) {
        this.taskDuration = taskDuration;
    }

    public Long getTaskRealDuration() {
        return taskRealDuration;
    }

    public void setTaskRealDuration(Long taskRealDuration) {
        this.taskRealDuration = taskRealDuration;
    }

    /**
     * Returns the stored list itself, so changing the returned list changes this item.
     */
    public List<String> getTrusteeOpenIds() {
        return trusteeOpenIds;
    }

    public void setTrusteeOpenIds(List<String> trusteeOpenIds) {
        this.trusteeOpenIds = trusteeOpenIds;
    }

    public String getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(String procDefId) {
        this.procDefId = procDefId;
    }

    public String getProcessVersion() {
        return processVersion;
    }

    public void setProcessVersion(String processVersion) {
        this.processVersion = processVersion;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getProcessCode() {
        return processCode;
    }

    public void setProcessCode(String processCode) {
        this.processCode = processCode;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    /**
     * Overrides the interface getter, while setSource is a plain member of this class only.
     */
    @Override
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUserNameFormat() {
        return userNameFormat;
    }

    public void setUserNameFormat(String userNameFormat) {
        this.userNameFormat = userNameFormat;
    }

    public boolean isShowUserNameFormat() {
        return showUserNameFormat;
    }

    public void setShowUserNameFormat(boolean showUserNameFormat) {
        this.showUserNameFormat = showUserNameFormat;
    }

    public boolean isShowTransferRecord() {
        return showTransferRecord;
    }

    @Override
    public void setShowTransferRecord(boolean showTransferRecord) {
        this.showTransferRecord = showTransferRecord;
    }

    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }

    @Override
    public void setBizIdentifyKey(String bizIdentifyKey) {
        this.bizIdentifyKey = bizIdentifyKey;
    }

    public String getOwnerIdStr() {
        return ownerIdStr;
    }

    public void setOwnerIdStr(String ownerIdStr) {
        this.ownerIdStr = ownerIdStr;
    }

    /**
     * The accessor pair is named after artificialNode rather than the field, so under JavaBeans
     * naming the property is artificialNode.
     */
    @KSMethod
    public boolean isArtificialNode() {
        return isArtificialNodeField;
    }

    @KSMethod
    public void setArtificialNode(boolean isArtificialNodeField) {
        this.isArtificialNodeField = isArtificialNodeField;
    }

    @KSMethod
    public String getHandleState() {
        return handleState;
    }

    @KSMethod
    public void setHandleState(String handleState) {
        this.handleState = handleState;
    }

    @Override
    @KSMethod
    public String getResult() {
        return result;
    }

    @Override
    @KSMethod
    public void setResult(String result) {
        this.result = result;
    }

    @KSMethod
    public String getOpenId() {
        return openId;
    }

    @Override
    @KSMethod
    public void setOpenId(String openId) {
        this.openId = openId;
    }

    @Override
    @KSMethod
    public String getTime() {
        return time;
    }

    @KSMethod
    public void setTime(String time) {
        this.time = time;
    }

    @Override
    @KSMethod
    public String getAssignee() {
        return assignee;
    }

    @Override
    @KSMethod
    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    @Override
    @KSMethod
    public String getAvatar() {
        return avatar;
    }

    @Override
    @KSMethod
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    @KSMethod
    public String getMessage() {
        return message;
    }

    @Override
    @KSMethod
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    @KSMethod
    public String getDecisionType() {
        return decisionType;
    }

    @KSMethod
    public void setDecisionType(String decisionType) {
        this.decisionType = decisionType;
    }

    @Override
    @KSMethod
    public Long getUserId() {
        return userId;
    }

    @KSMethod
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @KSMethod
    public String getGroupDecisionType() {
        return groupDecisionType;
    }

    @KSMethod
    public void setGroupDecisionType(String groupDecisionType) {
        this.groupDecisionType = groupDecisionType;
    }

    @KSMethod
    public String getGroup() {
        return group;
    }

    /**
     * Returns the same group field as getGroup, so callers of either name see the same value.
     */
    @Override
    @KSMethod
    public String getGroupId() {
        return group;
    }

    /**
     * Sets the single field behind both getGroup and getGroupId.
     */
    @KSMethod
    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    @KSMethod
    public String getActivityName() {
        return activityName;
    }

    @Override
    @KSMethod
    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    /**
     * Untagged by KSMethod, unlike getActivityName. Its value stays null unless it is set
     * explicitly.
     */
    public String getOriginalActivityName() {
		return originalActivityName;
	}

	public void setOriginalActivityName(String originalActivityName) {
		this.originalActivityName = originalActivityName;
	}

	@Override
    @KSMethod
    public String getActivityId() {
        return activityId;
    }

    @KSMethod
    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    /**
     * Returns the stored list reference, which is null until setLinks has been called.
     */
    @KSMethod
    public List<CustomizeLink> getLinks() {
        return links;
    }

    @Override
    @KSMethod
    public void setLinks(List<CustomizeLink> links) {
        this.links = links;
    }

    @KSMethod
    public String getState() {
        return state;
    }

    @Override
    @KSMethod
    public void setState(String state) {
        this.state = state;
    }

    @Override
    @KSMethod
    public String getSubactivityname() {
        return subactivityname;
    }

    @KSMethod
    public void setSubactivityname(String subactivityname) {
        this.subactivityname = subactivityname;
    }

    @Override
    @KSMethod
    public String getTaskId() {
        return taskId;
    }

    @KSMethod
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @KSMethod
    public boolean isCoordinate() {
        return coordinate;
    }

    /**
     * The parameter isCoordinate is stored directly in the coordinate field.
     */
    @Override
    @KSMethod
    public void setCoordinate(boolean isCoordinate) {
        this.coordinate = isCoordinate;
    }

    @Override
    @KSMethod
    public String getUserStr() {
        return userStr;
    }

    @Override
    @KSMethod
    public void setUserStr(String userStrIn) {
        this.userStr = userStrIn;
    }

    @Override
    @KSMethod
    public Long getOwnerId() {
        return ownerId;
    }

    @KSMethod
    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    @KSMethod
    public String getOwnerName() {
        return ownerName;
    }

    @Override
    @KSMethod
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * Returns the stored list reference, or null if no attachments were set. An empty list and
     * null are kept as distinct values.
     */
    @KSMethod
    public List<ApprovalAttachmentInfo> getAttachments() {
        return attachments;
    }

    @Override
    @KSMethod
    public void setAttachments(List<ApprovalAttachmentInfo> attachments) {
        this.attachments = attachments;
    }

    @KSMethod
    public String getCurrentUserId() {
        return currentUserId;
    }

    @KSMethod
    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    @KSMethod
    public List<IApprovalRecordItem> getCurrentApprovalRecordItem() {
        return currentApprovalRecordItem;
    }

    /**
     * Stores the list by reference. Items added to it later become part of this record and appear
     * in toString.
     */
    @KSMethod
    public void setCurrentApprovalRecordItem(List<IApprovalRecordItem> curItems) {
        this.currentApprovalRecordItem = curItems;
    }

    @KSMethod
    public String getNodeType() {
        return nodeType;
    }

    @KSMethod
    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public Long getFormatTime() {
        return formatTime;
    }

    /**
     * Setting the numeric time does not refresh formatStrTime. A caller that changes one must also
     * set the other if both are displayed.
     */
    public void setFormatTime(Long formatTime) {
        this.formatTime = formatTime;
    }

    @KSMethod
    public void setAddSignMsg(String addSignMsg) {
        this.addSignMsg = addSignMsg;
    }

    @KSMethod
    public String getAddSignMsg() {
        return addSignMsg;
    }

    @KSMethod
    public String getFormatStrTime() {
        return formatStrTime;
    }

    /**
     * Stores the string as given. It is not formatted from formatTime here.
     */
    @KSMethod
    public void setFormatStrTime(String formatStrTime) {
        this.formatStrTime = formatStrTime;
    }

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

    public String getCoordInviteOpinion() {
        return coordInviteOpinion;
    }

    public void setCoordInviteOpinion(String coordInviteOpinion) {
        this.coordInviteOpinion = coordInviteOpinion;
    }

    @Override
    @KSMethod
    public String getCommentId() {
        return commentId;
    }

    @Override
    @KSMethod
    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    @KSMethod
    public String getTerminalWay() {
        return terminalWay;
    }

    @KSMethod
    public void setTerminalWay(String terminalWay) {
        this.terminalWay = terminalWay;
    }

    @Override
    @KSMethod
    public String getType() {
        return type;
    }

    @Override
    @KSMethod
    public void setType(String type) {
        this.type = type;
    }

    @KSMethod
    public String getNote() {
        return note;
    }

    @KSMethod
    public void setNote(String note) {
        this.note = note;
    }

    /**
     * A boolean getter with a get prefix, so under JavaBeans naming the property is isPublic,
     * matching setIsPublic.
     */
    @KSMethod
    public boolean getIsPublic() {
        return isPublic;
    }

    @KSMethod
    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    @KSMethod
    public String getParticipantSource() {
        return participantSource;
    }

    @KSMethod
    public void setParticipantSource(String participantSource) {
        this.participantSource = participantSource;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    /**
     * Overrides the interface getter, while setDelegate is declared only in this class.
     */
    @Override
    public boolean isDelegate() {
        return delegate;
    }

    public void setDelegate(boolean isDelegate) {
        this.delegate = isDelegate;
    }

    @KSMethod
    public String getEndType() {
        return endType;
    }

    @KSMethod
    public void setEndType(String endType) {
        this.endType = endType;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    /**
     * Stores the signature as given and does not touch message or originalMessage.
     */
    @Override
    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * A fresh item returns the initial empty string, not null. Only an explicit
     * setSubCrossTenantInfo(null) makes it null.
     */
    public String getSubCrossTenantInfo() {
        return subCrossTenantInfo;
    }

    /**
     * Whatever is passed as callExecutionId replaces the initial value, including null.
     */
    public void setSubCrossTenantInfo(String callExecutionId) {
        this.subCrossTenantInfo = callExecutionId;
    }

    /**
     * Builds the text "ApprovalRecordItem [result=..., openId=..., ...]" by appending fixed labels
     * and field values one after another. Null values print as "null" and lists print through
     * their own toString, so nested items in currentApprovalRecordItem expand inline.
     * originalActivityName, originalMessage, trusteeOpenIds, category, executionType and the task
     * time and duration fields are not part of the output.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ApprovalRecordItem [result=");
        builder.append(result);
        builder.append(", openId=");
        builder.append(openId);
        builder.append(", time=");
        builder.append(time);
        builder.append(", assignee=");
        builder.append(assignee);
        builder.append(", avatar=");
        builder.append(avatar);
        builder.append(", message=");
        builder.append(message);
        builder.append(", decisionType=");
        builder.append(decisionType);
        builder.append(", userId=");
        builder.append(userId);
        builder.append(", taskId=");
        builder.append(taskId);
        builder.append(", groupDecisionType=");
        builder.append(groupDecisionType);
        builder.append(", group=");
        builder.append(group);
        builder.append(", activityName=");
        builder.append(activityName);
        builder.append(", activityId=");
        builder.append(activityId);
        builder.append(", state=");
        builder.append(state);
        builder.append(", subactivityname=");
        builder.append(subactivityname);
        builder.append(", coordinate=");
        builder.append(coordinate);
        builder.append(", userStr=");
        builder.append(userStr);
        builder.append(", ownerId=");
        builder.append(ownerId);
        builder.append(", ownerIdStr=");
        builder.append(ownerIdStr);
        builder.append(", ownerName=");
        builder.append(ownerName);
        builder.append(", handleState=");
        builder.append(handleState);
        builder.append(", isArtificialNodeField=");
        builder.append(isArtificialNodeField);
        builder.append(", attachments=");
        builder.append(attachments);
        builder.append(", currentUserId=");
        builder.append(currentUserId);
        builder.append(", bizIdentifyKey=");
        builder.append(bizIdentifyKey);
        builder.append(", showTransferRecord=");
        builder.append(showTransferRecord);
        builder.append(", nodeType=");
        builder.append(nodeType);
        builder.append(", currentApprovalRecordItem=");
        // Each nested item prints through its own toString, so the output grows with the depth of
        // nesting.
        builder.append(currentApprovalRecordItem);
        builder.append(", formatTime=");
        builder.append(formatTime);
        builder.append(", formatStrTime=");
        builder.append(formatStrTime);
        builder.append(", addSignMsg=");
        builder.append(addSignMsg);
        builder.append(", links=");
        builder.append(links);
        builder.append(", showUserNameFormat=");
        builder.append(showUserNameFormat);
        builder.append(", coordInviteOpinion=");
        builder.append(coordInviteOpinion);
        builder.append(", commentId=");
        builder.append(commentId);
        builder.append(", procInstId=");
        builder.append(procInstId);
        builder.append(", callActivity=");
        builder.append(callActivity);
        builder.append(", terminalWay=");
        builder.append(terminalWay);
        builder.append(", type=");
        builder.append(type);
        builder.append(", note=");
        builder.append(note);
        builder.append(", isPublic=");
        builder.append(isPublic);
        builder.append(", participantSource=");
        builder.append(participantSource);
        builder.append(", userNameFormat=");
        builder.append(userNameFormat);
        builder.append(", entityNumber=");
        builder.append(entityNumber);
        builder.append(", businessKey=");
        builder.append(businessKey);
        builder.append(", source=");
        builder.append(source);
        builder.append(", scene=");
        builder.append(scene);
        builder.append(", delegate=");
        builder.append(delegate);
        builder.append(", processCode=");
        builder.append(processCode);
        builder.append(", processName=");
        builder.append(processName);
        builder.append(", processVersion=");
        builder.append(processVersion);
        builder.append(", procDefId=");
        builder.append(procDefId);
        builder.append(", endType=");
        builder.append(endType);
        builder.append(", signature=");
        builder.append(signature);
        builder.append(", subCrossTenantInfo=");
        builder.append(subCrossTenantInfo);
        // The closing bracket ends the text. For example, an item with only result set to "pass"
        // prints "ApprovalRecordItem [result=pass, openId=null, ..." with every other field shown
        // as null or false.
        builder.append(']');
        return builder.toString();
    }

	/**
	 * Kept apart from message. Setting one never changes the other, and unlike getMessage this
	 * accessor carries no KSMethod tag.
	 */
	public String getOriginalMessage() {
		return originalMessage;
	}

	public void setOriginalMessage(String originalMessage) {
		this.originalMessage = originalMessage;
	}
}
