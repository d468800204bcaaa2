/*
 * Implements the accessors as reads and writes of named properties on the wrapped DynamicObject,
 * so a setter's value is seen by the matching getter and is stored with the record. Every id-typed
 * getter passes the raw long through the inherited normalizeId before returning it. Nothing is
 * cached, and each call goes to the record.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_ruletaskrelation record.
 */
public class RuleTaskRelationEntityImpl extends AbstractEntity implements RuleTaskRelationEntity {

    public RuleTaskRelationEntityImpl() {
    }

    public RuleTaskRelationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // This name ties the wrapper to the wf_ruletaskrelation type, and the property names used
        // below must exist in that type.
        return "wf_ruletaskrelation";
    }

    @Override
    public String getCurrentSubject() {
        return dynamicObject.getString("currentSubject");
    }

    @Override
    public Long getMarkid() {
        // The getLong result goes through normalizeId, so callers get the normalized id and never
        // the raw stored long.
        return normalizeId(dynamicObject.getLong("markid"));
    }

    @Override
    public Long getProcinstId() {
        return normalizeId(dynamicObject.getLong("procinstId"));
    }

    @Override
    public Long getRuleid() {
        return normalizeId(dynamicObject.getLong("ruleid"));
    }

    @Override
    public String getRuletype() {
        return dynamicObject.getString("ruletype");
    }

    @Override
    public Long getTaskid() {
        return normalizeId(dynamicObject.getLong("taskid"));
    }

    @Override
    public Long getUserid() {
        return normalizeId(dynamicObject.getLong("userid"));
    }

    @Override
    public void setMarkid(Long markid) {
        dynamicObject.set("markid", markid);
    }

    @Override
    public void setRuleid(Long ruleid) {
        dynamicObject.set("ruleid", ruleid);
    }

    @Override
    public void setPriority(int priority) {
        dynamicObject.set("priority", priority);
    }

    @Override
    public void setRuletype(String ruletype) {
        dynamicObject.set("ruletype", ruletype);
    }

    @Override
    public void setTaskid(Long taskid) {
        dynamicObject.set("taskid", taskid);
    }

    @Override
    public void setUserid(Long userid) {
        dynamicObject.set("userid", userid);
    }

    @Override
    public void setCurrentSubject(ILocaleString currentSubject) {
        // The locale string is stored as it is, yet getCurrentSubject reads the same property back
        // with getString.
        dynamicObject.set("currentSubject", currentSubject);
    }

    @Override
    public void setProcinstId(Long procinstId) {
        dynamicObject.set("procinstId", procinstId);
    }
}
