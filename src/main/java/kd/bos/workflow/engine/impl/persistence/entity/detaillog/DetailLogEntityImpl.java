/*
 * Backs the detail log interface with the DynamicObject held by AbstractEntity. Each setter stores
 * its argument under a fixed property name, and the single getter reads activityName back as a
 * locale string. The no-argument constructor leaves setup to AbstractEntity, and the other
 * constructor wraps a DynamicObject it is given.
 */
package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_detaillog record.
 */
public class DetailLogEntityImpl extends AbstractEntity implements DetailLogEntity {

    public DetailLogEntityImpl() {
    }

    public DetailLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Same type name that DetailLogEntityManagerImpl returns from getEntityName.
     */
    @Override
    public String getDynObjTypeName() {
        return "wf_detaillog";
    }

    /**
     * No setter in this class checks its value for null or range; the argument goes to
     * dynamicObject.set exactly as given.
     */
    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityId", activityId);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);
    }

    @Override
    public void setChannel(String channel) {
        dynamicObject.set("channel", channel);
    }

    @Override
    public void setMessageId(Long messageId) {
        dynamicObject.set("messageId", messageId);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entityNumber", entityNumber);
    }

    @Override
    public void setProcDefId(Long procDefId) {
        dynamicObject.set("procDefId", procDefId);
    }

    @Override
    public void setProcInstId(Long procInstId) {
        dynamicObject.set("procInstId", procInstId);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set("type", type);
    }

    /**
     * activityName is the only property this class reads back, and it comes out through
     * getLocaleString rather than as a plain String.
     */
    @Override
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityName");
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityName", activityName);
    }
}
