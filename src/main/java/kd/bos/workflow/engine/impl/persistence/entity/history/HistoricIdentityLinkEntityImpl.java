/*
 * Wraps one participant row of the task history, held as a DynamicObject, behind typed getters and
 * setters. Each accessor reads or writes a single named property, so each string key must match a
 * property of the type named by getDynObjTypeName. The object holds no state of its own beyond
 * that record. The id getters for owner, task, user, process instance, process definition and
 * parenttaskid pass the stored value through normalizeId. compositeTaskId, delegateId and
 * durationInMillis come back as getLong returns them.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_hiparticipant record.
 */
public class HistoricIdentityLinkEntityImpl extends AbstractEntity implements HistoricIdentityLinkEntity {

    public HistoricIdentityLinkEntityImpl() {
    }

    public HistoricIdentityLinkEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hiparticipant";
    }

    @Override
    public Long getCompositeTaskId() {
        // 0 when the link belongs to no composite task (callers compare with 0L)
        return dynamicObject.getLong("compositeTaskId");
    }

    @Override
    public Long getDelegateId() {
        // 0 when the link comes from no delegation (callers compare with 0L)
        return dynamicObject.getLong("delegateId");
    }

    @Override
    public Long getOwnerId() {
        // Setters store ids as given; only reading passes them through normalizeId, so what
        // setOwnerId wrote can read back changed.
        return normalizeId(dynamicObject.getLong("ownerId"));
    }

    @Override
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong("taskId"));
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
        // userName and userNameFormatter are separate properties; setting one leaves the other as
        // it was.
        return dynamicObject.getLocaleString("userName");
    }

    @Override
    public ILocaleString getUserNameFormatter() {
        return dynamicObject.getLocaleString("userNameFormatter");
    }

    @Override
    public boolean isDisplay() {
        // Read as a primitive, while setDisplay takes a Boolean object, so a null stored there
        // reaches callers as whatever getBoolean makes of it.
        return dynamicObject.getBoolean("display");
    }

    @Override
    public void setDisplay(Boolean display) {
        dynamicObject.set("display", display);
    }

    @Override
    public void setOwnerId(Long ownerId) {
        // Stored unchanged; getOwnerId applies normalizeId on the way out.
        dynamicObject.set("ownerId", ownerId);
    }

    @Override
    public void setPriority(int priority) {
        dynamicObject.set("priority", priority);
    }

    @Override
    public void setReadTime(Date readTime) {
        // Only written here; no reader of readTime is part of this class.
        dynamicObject.set("readTime", readTime);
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
    public void setDelegateId(Long delegateId) {
        dynamicObject.set("delegateId", delegateId);
    }

    @Override
    public ILocaleString getTrustName() {
        return dynamicObject.getLocaleString("trustName");
    }

    @Override
    public ILocaleString getTrustNameFormat() {
        return dynamicObject.getLocaleString("trustNameFormat");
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
    public boolean isSubscribesign() {
        return dynamicObject.getBoolean("subscribesign");
    }

    @Override
    public void setSubscribesign(boolean subscribesign) {
        dynamicObject.set("subscribesign", subscribesign);
    }

    @Override
    public Date getEndTime() {
        // endTime and durationInMillis are set independently; nothing here derives one from the
        // other.
        return dynamicObject.getDate("endTime");
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endTime", endTime);
    }

    @Override
    public Long getDurationInMillis() {
        // Returned without normalizeId, unlike the id getters.
        return dynamicObject.getLong("durationInMillis");
    }

    @Override
    public void setDurationInMillis(Long durationInMillis) {
        dynamicObject.set("durationInMillis", durationInMillis);
    }

    @Override
    public void setCompositeTaskId(Long compositeTaskId) {
        dynamicObject.set("compositeTaskId", compositeTaskId);
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set("taskId", taskId);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    @Override
    public Long getProcessDefId() {
        return normalizeId(dynamicObject.getLong("processDefId"));
    }

    @Override
    public void setProcessDefId(Long processDefId) {
        dynamicObject.set("processDefId", processDefId);
    }

    @Override
    public Long getParenttaskid() {
        // The key is the lower-case parenttaskid as written, and it must match the record's
        // property exactly.
        return normalizeId(dynamicObject.getLong("parenttaskid"));
    }

    @Override
    public void setParenttaskid(Long parenttaskid) {
        dynamicObject.set("parenttaskid", parenttaskid);
    }

    @Override
    public ILocaleString getCurrenSubject() {
        // The key is spelled currenSubject, and the getter and setter use that same spelling.
        return dynamicObject.getLocaleString("currenSubject");
    }

    @Override
    public void setCurrenSubject(ILocaleString currenSubject) {
        dynamicObject.set("currenSubject", currenSubject);
    }
}
