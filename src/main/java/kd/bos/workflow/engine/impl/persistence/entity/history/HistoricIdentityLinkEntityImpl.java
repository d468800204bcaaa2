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
        return normalizeId(dynamicObject.getLong("compositeTaskId"));
    }

    @Override
    public Long getDelegateId() {
        return normalizeId(dynamicObject.getLong("delegateId"));
    }

    @Override
    public Long getOwnerId() {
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
}
