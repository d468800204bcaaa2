/*
 * Stores each event-log property in the wrapped DynamicObject under keys that differ from the
 * accessor names, such as username, opname and logdata, with timeStamp as the one camel-case key.
 * Each getter and its setter share one key, so a renamed key must change in both.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_eventlogentry record.
 */
public class EventLogEntryEntityImpl extends AbstractEntity implements EventLogEntryEntity {

    public EventLogEntryEntityImpl() {
    }

    public EventLogEntryEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Names the record type these property keys belong to.
        return "wf_eventlogentry";
    }

    @Override
    public String getUserName() {
        return dynamicObject.getString("username");
    }

    @Override
    public void setUserName(String userName) {
        dynamicObject.set("username", userName);
    }

    @Override
    public String getOpName() {
        return dynamicObject.getString("opname");
    }

    @Override
    public void setOpName(String opName) {
        dynamicObject.set("opname", opName);
    }

    @Override
    public String getOpDesc() {
        return dynamicObject.getString("opdesc");
    }

    @Override
    public void setOpDesc(String opDesc) {
        dynamicObject.set("opdesc", opDesc);
    }

    @Override
    public Date getOpDate() {
        // Read with getDate; opdate and timeStamp are separate keys, so setting one leaves the
        // other as it was.
        return dynamicObject.getDate("opdate");
    }

    @Override
    public void setOpDate(Date opDate) {
        dynamicObject.set("opdate", opDate);
    }

    @Override
    public Date getTimeStamp() {
        return dynamicObject.getDate("timeStamp");
    }

    @Override
    public void setTimeStamp(Date timeStamp) {
        dynamicObject.set("timeStamp", timeStamp);
    }

    @Override
    public String getData() {
        // The accessor is called getData but reads the key logdata.
        return dynamicObject.getString("logdata");
    }

    @Override
    public void setData(String data) {
        dynamicObject.set("logdata", data);
    }

    @Override
    public String getProcessType() {
        // processtype and bizapp are plain strings with no check on their values here.
        return dynamicObject.getString("processtype");
    }

    @Override
    public void setProcessType(String processType) {
        dynamicObject.set("processtype", processType);
    }

    @Override
    public Long getOrgUnit() {
        // Unlike the id getters of the other entities here, orgunit is returned straight from
        // getLong without normalizeId.
        return dynamicObject.getLong("orgunit");
    }

    @Override
    public void setOrgUnit(Long orgUnit) {
        dynamicObject.set("orgunit", orgUnit);
    }

    @Override
    public String getBizApp() {
        return dynamicObject.getString("bizapp");
    }

    @Override
    public void setBizApp(String bizApp) {
        dynamicObject.set("bizapp", bizApp);
    }
}
