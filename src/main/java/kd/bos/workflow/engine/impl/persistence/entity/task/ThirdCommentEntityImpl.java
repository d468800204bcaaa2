package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_trdhicomment record.
 */
public class ThirdCommentEntityImpl extends AbstractEntity implements ThirdCommentEntity {

        public ThirdCommentEntityImpl() {
    }

    public ThirdCommentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_trdhicomment";
    }

    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityId");
    }

    @Override
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityName");
    }

    @Override
    public boolean getBackToBack() {
        return dynamicObject.getBoolean("backToBack");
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
    public String getEntityNumber() {
        return dynamicObject.getString("entityNumber");
    }

    @Override
    public String getGroupId() {
        return dynamicObject.getString("groupId");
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
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public Long getUserId() {
        return normalizeId(dynamicObject.getLong("userId"));
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityName", activityName);
    }

    @Override
    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set("assignee", assignee);
    }

    @Override
    public void setBackToBack(boolean backToBack) {
        dynamicObject.set("backToBack", backToBack);
    }

    @Override
    public void setBizIdentifyKey(String bizIdentifyKey) {
        dynamicObject.set("bizIdentifyKey", bizIdentifyKey);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public void setDecisionType(String decisionType) {
        dynamicObject.set("decisionType", decisionType);
    }

    @Override
    public void setGroupId(String groupId) {
        dynamicObject.set("groupId", groupId);
    }

    @Override
    public void setMessage(ILocaleString message) {
        dynamicObject.set("message", message);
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
    public void setSourceApp(String sourceApp) {
        dynamicObject.set("sourceApp", sourceApp);
    }

    @Override
    public void setSourceSystem(String sourceSystem) {
        dynamicObject.set("sourceSystem", sourceSystem);
    }

    @Override
    public void setSubactivityname(String subactivityname) {
        dynamicObject.set("subactivityname", subactivityname);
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
}
