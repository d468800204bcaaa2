/*
 * Declares an event log record with content, business key, entity number, event number and scene
 * strings plus event, job, service and subscription ids; only content and the four ids can be read
 * back.
 */
package kd.bos.workflow.engine.impl.persistence.entity.event;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_evtlog.
 */
public interface EventLogEntity extends Entity {

    String getContent();

    void setBusinesskey(String businesskey);

    void setContent(String content);

    void setEntitynumber(String entitynumber);

    void setEventnumber(String eventnumber);

    void setScene(String scene);

    Long getEventid();

    void setEventid(Long eventid);

    Long getJobid();

    void setJobid(Long jobid);

    Long getServiceid();

    void setServiceid(Long serviceid);

    Long getSubscribeid();

    void setSubscribeid(Long subscribeid);
}
