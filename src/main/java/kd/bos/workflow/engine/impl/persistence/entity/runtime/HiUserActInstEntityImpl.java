/*
 * Backs the user activity record with a DynamicObject of type wf_hiuseractinst. Each accessor
 * reads or writes one property by name, the ids through normalizeId, the end time as a Date and
 * the last node name as an ILocaleString. The class adds no fields, so a value set through a
 * setter is seen at once by the matching getter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_hiuseractinst record.
 */
public class HiUserActInstEntityImpl extends AbstractEntity implements HiUserActInstEntity {

    public HiUserActInstEntityImpl() {
    }

    public HiUserActInstEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hiuseractinst";
    }

    @Override
    public String getCurrentActId() {
        return dynamicObject.getString("currentActId");
    }

    @Override
    public Long getCurrentActinstId() {
        return normalizeId(dynamicObject.getLong("currentActinstId"));
    }

    @Override
    public Long getCurrentExecutionId() {
        return normalizeId(dynamicObject.getLong("currentExecutionId"));
    }

    @Override
    public Date getEndTime() {
        return dynamicObject.getDate("endTime");
    }

    @Override
    public String getEndType() {
        return dynamicObject.getString("endType");
    }

    @Override
    public String getJoinFlag() {
        return dynamicObject.getString("joinFlag");
    }

    @Override
    public Long getLastNodeActinstId() {
        return normalizeId(dynamicObject.getLong("lastNodeActinstId"));
    }

    @Override
    public ILocaleString getLastNodeName() {
        // Read with getLocaleString rather than getString, so the result is an ILocaleString and
        // not a plain string.
        return dynamicObject.getLocaleString("lastNodeName");
    }

    @Override
    public String getLastUserNodeActId() {
        return dynamicObject.getString("lastUserNodeActId");
    }

    @Override
    public String getPathJson() {
        // The path is kept as one JSON string; it is neither parsed nor checked here, so
        // setPathJson stores whatever text it is given.
        return dynamicObject.getString("pathJson");
    }

    @Override
    public Long getProinstId() {
        return normalizeId(dynamicObject.getLong("proinstId"));
    }

    @Override
    public void setCurrentExecutionId(Long currentExecutionId) {
        // Setters write the Long they receive; a null argument is handed to the wrapped object
        // unchanged.
        dynamicObject.set("currentExecutionId", currentExecutionId);
    }

    @Override
    public void setEndTime(Date endTime) {
        // endTime can be set here but endType cannot; the type is only read.
        dynamicObject.set("endTime", endTime);
    }

    @Override
    public void setPathJson(String pathJson) {
        dynamicObject.set("pathJson", pathJson);
    }

    @Override
    public void setCurrentActinstId(Long currentActinstId) {
        dynamicObject.set("currentActinstId", currentActinstId);
    }

    @Override
    public void setProinstId(Long proinstId) {
        dynamicObject.set("proinstId", proinstId);
    }

    @Override
    public void setCurrentActId(String currentActId) {
        dynamicObject.set("currentActId", currentActId);
    }

    @Override
    public void setLastNodeActinstId(Long lastNodeActinstId) {
        dynamicObject.set("lastNodeActinstId", lastNodeActinstId);
    }
}
