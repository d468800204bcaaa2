/*
 * Wraps a wf_delegatesetting record, reading each property from the DynamicObject by name on every
 * call, so nothing is cached. The id getters pass the stored long through normalizeId, the time
 * window comes back as Date values and the flags come back as primitives.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_delegatesetting record.
 */
public class DelegateSettingEntityImpl extends AbstractEntity implements DelegateSettingEntity {

    public DelegateSettingEntityImpl() {
    }

    public DelegateSettingEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_delegatesetting";
    }

    @Override
    public Long getAssignorId() {
        // processDefinitionId and trusteeId follow the same pattern: the long read from the record
        // goes through normalizeId before it is returned.
        return normalizeId(dynamicObject.getLong("assignorId"));
    }

    @Override
    public String getDelegateNodeId() {
        return dynamicObject.getString("delegateNodeId");
    }

    @Override
    public Date getEndTime() {
        // startTime and endTime are returned as stored, and nothing here checks that the start
        // comes before the end.
        return dynamicObject.getDate("endTime");
    }

    @Override
    public String getEntraBillId() {
        return dynamicObject.getString("entraBillId");
    }

    @Override
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }

    @Override
    public String getScope() {
        return dynamicObject.getString("scope");
    }

    @Override
    public Date getStartTime() {
        return dynamicObject.getDate("startTime");
    }

    @Override
    public String getStatus() {
        return dynamicObject.getString("status");
    }

    @Override
    public Long getTrusteeId() {
        return normalizeId(dynamicObject.getLong("trusteeId"));
    }

    @Override
    public boolean isReceiveTodoTask() {
        return dynamicObject.getBoolean("receiveTodoTask");
    }

    @Override
    public boolean isSendMsgToAssignor() {
        return dynamicObject.getBoolean("sendMsgToAssignor");
    }

    @Override
    public void setSendMsgToAssignor(boolean sendMsgToAssignor) {
        // This is the only write the class offers, and every other property is read-only through
        // this type.
        dynamicObject.set("sendMsgToAssignor", sendMsgToAssignor);
    }
}
