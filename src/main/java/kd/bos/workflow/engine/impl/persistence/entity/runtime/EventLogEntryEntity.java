/*
 * Read-write view of a wf_eventlogentry record: who performed an operation, its name, description
 * and date, a timestamp, a log payload string, process type, organizational unit id and business
 * app.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_eventlogentry.
 */
public interface EventLogEntryEntity extends Entity {

    String getUserName();

    void setUserName(String userName);

    String getOpName();

    void setOpName(String opName);

    String getOpDesc();

    void setOpDesc(String opDesc);

    Date getOpDate();

    void setOpDate(Date opDate);

    Date getTimeStamp();

    void setTimeStamp(Date timeStamp);

    /**
     * The payload is one string; the implementation keeps it under the key logdata.
     */
    String getData();

    void setData(String data);

    String getProcessType();

    void setProcessType(String processType);

    Long getOrgUnit();

    void setOrgUnit(Long orgUnit);

    String getBizApp();

    void setBizApp(String bizApp);
}
