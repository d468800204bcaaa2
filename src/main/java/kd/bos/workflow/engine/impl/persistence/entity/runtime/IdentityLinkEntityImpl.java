package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_participant record.
 */
public class IdentityLinkEntityImpl extends AbstractEntity implements IdentityLinkEntity {

    protected TaskEntity task;

    public IdentityLinkEntityImpl() {
    }

    public IdentityLinkEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_participant";
    }

    @Override
    public Long getCompositeTaskId() {
        return normalizeId(dynamicObject.getLong("compositeTaskId"));
    }

    @Override
    public String getCurrentSubject() {
        return dynamicObject.getString("currentSubject");
    }

    @Override
    public Long getDelegateId() {
        return normalizeId(dynamicObject.getLong("delegateId"));
    }

    @Override
    public String getEndType() {
        return dynamicObject.getString("endType");
    }

    @Override
    public Boolean getIsPublic() {
        return dynamicObject.getBoolean("isPublic");
    }

    @Override
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong("ownerId"));
    }

    @Override
    public Long getParenttaskid() {
        return normalizeId(dynamicObject.getLong("parenttaskid"));
    }

    @Override
    public int getPriority_2() {
        return dynamicObject.getInt("priority");
    }

    @Override
    public Long getProcessDefId() {
        return normalizeId(dynamicObject.getLong("processDefId"));
    }

    @Override
    public TaskEntity getTask() {
        return task;
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
    }

    @Override
    public ILocaleString getTransferOpinion() {
        return dynamicObject.getLocaleString("transferOpinion");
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
    public ILocaleString getUserName() {
        return dynamicObject.getLocaleString("userName");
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
    public void setDisplay(Boolean display) {
        dynamicObject.set("display", display);
    }

    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set("ownerId", ownerId);
    }

    @Override
    public void setPriority(int priority) {
        dynamicObject.set("priority", priority);
    }

    @Override
    public void setReadTime(Date readTime) {
        dynamicObject.set("readTime", readTime);
    }

    @Override
    public void setTask(TaskEntity task) {
        this.task = task;
    }

    @Override
    public void setTransferOpinion(ILocaleString transferOpinion) {
        dynamicObject.set("transferOpinion", transferOpinion);
    }

    @Override
    public void setTrustName(ILocaleString trustName) {
        dynamicObject.set("trustName", trustName);
    }

    @Override
    public void setTrustNameFormat(ILocaleString trustNameFormat) {
        dynamicObject.set("trustNameFormat", trustNameFormat);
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
    public void setUserName(ILocaleString userName) {
        dynamicObject.set("userName", userName);
    }

    @Override
    public void setUserNameFormatter(ILocaleString userNameFormatter) {
        dynamicObject.set("userNameFormatter", userNameFormatter);
    }

    @Override
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    public void setParenttaskid(Long parenttaskid) {
        dynamicObject.set("parenttaskid", parenttaskid);
    }

    @Override
    public void setProcessDefId(Long processDefId) {
        dynamicObject.set("processDefId", processDefId);
    }
}
