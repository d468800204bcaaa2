/*
 * Maps the event log interface onto a wrapped DynamicObject. String properties are stored and read
 * as given. The four id getters pass the stored long through normalizeId before returning it, so
 * each returns whatever normalizeId makes of the stored value.
 */
package kd.bos.workflow.engine.impl.persistence.entity.event;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Keeps every property in the wrapped wf_evtlog record.
 */
public class EventLogEntityImpl extends AbstractEntity implements EventLogEntity {

    public EventLogEntityImpl() {
    }

    public EventLogEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_evtlog";
    }

    /**
     * content is the only string property with a getter.
     */
    @Override
    public String getContent() {
        return dynamicObject.getString("content");
    }

    /**
     * Property keys in this class are all lower case, matching the interface's method names,
     * unlike the camelCase keys of the other record types. A key spelled any other way addresses a
     * different property.
     */
    @Override
    public void setBusinesskey(String businesskey) {
        dynamicObject.set("businesskey", businesskey);
    }

    @Override
    public void setContent(String content) {
        dynamicObject.set("content", content);
    }

    @Override
    public void setEntitynumber(String entitynumber) {
        dynamicObject.set("entitynumber", entitynumber);
    }

    @Override
    public void setEventnumber(String eventnumber) {
        dynamicObject.set("eventnumber", eventnumber);
    }

    @Override
    public void setScene(String scene) {
        dynamicObject.set("scene", scene);
    }

    /**
     * getLong gives a primitive long, which normalizeId turns into the Long returned here, so
     * callers see the normalized value rather than the raw stored one.
     */
    @Override
    public Long getEventid() {
        return normalizeId(dynamicObject.getLong("eventid"));
    }

    @Override
    public void setEventid(Long eventid) {
        dynamicObject.set("eventid", eventid);
    }

    @Override
    public Long getJobid() {
        return normalizeId(dynamicObject.getLong("jobid"));
    }

    @Override
    public void setJobid(Long jobid) {
        dynamicObject.set("jobid", jobid);
    }

    @Override
    public Long getServiceid() {
        return normalizeId(dynamicObject.getLong("serviceid"));
    }

    @Override
    public void setServiceid(Long serviceid) {
        dynamicObject.set("serviceid", serviceid);
    }

    @Override
    public Long getSubscribeid() {
        return normalizeId(dynamicObject.getLong("subscribeid"));
    }

    @Override
    public void setSubscribeid(Long subscribeid) {
        dynamicObject.set("subscribeid", subscribeid);
    }
}
