package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_hicomment record.
 */
public class CommentEntityImpl extends AbstractEntity implements CommentEntity {

        public CommentEntityImpl() {
    }

    public CommentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hicomment";
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public String getActivityName() {
        return dynamicObject.getString("activityName");
    }

    @Override
    public ILocaleString getAssignee() {
        return dynamicObject.getLocaleString("assignee");
    }

    @Override
    public ILocaleString getAssignorName() {
        return dynamicObject.getLocaleString("assignorName");
    }

    @Override
    public String getBillType() {
        return dynamicObject.getString("billType");
    }

    @Override
    public String getBizIdentifyKey() {
        return dynamicObject.getString("bizIdentifyKey");
    }

    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public String getCategory() {
        return dynamicObject.getString("category");
    }

    @Override
    public String getCommentMessage() {
        return dynamicObject.getString("commentMessage");
    }

    @Override
    public String getCommentResult() {
        return dynamicObject.getString("commentResult");
    }

    @Override
    public String getDecisionType() {
        return dynamicObject.getString("decisionType");
    }

    @Override
    public String getEndType() {
        return dynamicObject.getString("endType");
    }

    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public String getExecutionType() {
        return dynamicObject.getString("executionType");
    }

    @Override
    public String getGroupId() {
        return dynamicObject.getString("groupId");
    }

    @Override
    public String getHandleState() {
        return dynamicObject.getString("handleState");
    }

    @Override
    public Boolean getIsPublic() {
        return dynamicObject.getBoolean("isPublic");
    }

    @Override
    public ILocaleString getMessage() {
        return dynamicObject.getLocaleString("message");
    }

    @Override
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong("ownerId"));
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public ILocaleString getResultName() {
        return dynamicObject.getLocaleString("resultName");
    }

    @Override
    public String getResultNumber() {
        return dynamicObject.getString("resultNumber");
    }

    @Override
    public String getRichTextMessage() {
        return dynamicObject.getString("richTextMessage");
    }

    @Override
    public String getSignature() {
        return dynamicObject.getString("signature");
    }

    @Override
    public String getSubactivityname() {
        return dynamicObject.getString("subactivityname");
    }

    @Override
    public String getTaskAssignee() {
        return dynamicObject.getString("taskAssignee");
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public String getTerminalWay() {
        return dynamicObject.getString("terminalWay");
    }

    @Override
    public Date getTime() {
        return dynamicObject.getDate("time");
    }

    @Override
    public String getType() {
        return dynamicObject.getString("type");
    }

    @Override
    public Long getUserId() {
        return normalizeId(dynamicObject.getLong("userId"));
    }

    @Override
    public ILocaleString getUserNameFormatter() {
        return dynamicObject.getLocaleString("userNameFormatter");
    }

    @Override
    public boolean isDisplay() {
        return dynamicObject.getBoolean("display");
    }

    @Override
    public void setActivityName(String activityName) {
        dynamicObject.set("activityName", activityName);
    }

    @Override
    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set("assignee", assignee);
    }

    @Override
    public void setAssignorName(ILocaleString assignorName) {
        dynamicObject.set("assignorName", assignorName);
    }

    @Override
    public void setBackToBack(boolean backToBack) {
        dynamicObject.set("backToBack", backToBack);
    }

    @Override
    public void setDecisionType(String decisionType) {
        dynamicObject.set("decisionType", decisionType);
    }

    @Override
    public void setDisplay(boolean display) {
        dynamicObject.set("display", display);
    }

    @Override
    public void setMessage(ILocaleString message) {
        dynamicObject.set("message", message);
    }

    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set("ownerId", ownerId);
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setResultName(ILocaleString resultName) {
        dynamicObject.set("resultName", resultName);
    }

    @Override
    public void setResultNumber(String resultNumber) {
        dynamicObject.set("resultNumber", resultNumber);
    }

    @Override
    public void setRichTextMessage(String richTextMessage) {
        dynamicObject.set("richTextMessage", richTextMessage);
    }

    @Override
    public void setSensitivefieldchange(ILocaleString sensitivefieldchange) {
        dynamicObject.set("sensitivefieldchange", sensitivefieldchange);
    }

    @Override
    public void setSignature(String signature) {
        dynamicObject.set("signature", signature);
    }

    @Override
    public void setStep(int step) {
        dynamicObject.set("step", step);
    }

    @Override
    public void setSubProcessInstanceId(Long subProcessInstanceId) {
        dynamicObject.set("subProcessInstanceId", subProcessInstanceId);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public void setTerminalWay(String terminalWay) {
        dynamicObject.set("terminalWay", terminalWay);
    }

    @Override
    public void setTime(Date time) {
        dynamicObject.set("time", time);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public void setUserId(Long userId) {
        dynamicObject.set("userId", userId);
    }

    @Override
    public void setUserNameFormatter(ILocaleString userNameFormatter) {
        dynamicObject.set("userNameFormatter", userNameFormatter);
    }

    @Override
    public Long getExecutionId() {
        return normalizeId(dynamicObject.getLong("executionId"));
    }

    @Override
    public void setExecutionId(Long executionId) {
        dynamicObject.set("executionId", executionId);
    }

    @Override
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processDefinitionId", processDefinitionId);
    }

    @Override
    public String getSource() {
        return dynamicObject.getString("source");
    }

    @Override
    public void setSource(String source) {
        dynamicObject.set("source", source);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    public int getStep() {
        return dynamicObject.getInt("step");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }
}
