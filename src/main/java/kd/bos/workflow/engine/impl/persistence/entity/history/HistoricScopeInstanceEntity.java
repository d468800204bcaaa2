/*
 * Declares what a time-bounded history record holds: its process instance and definition, end
 * time, total and real durations, and a delete reason, which markEnded takes when closing it. The
 * task record's calRealDuration reads getDurationInMillis and writes setRealDurationInMillis.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.AttributeModifyRecordWare;

/**
 * A record of HistoricScopeInstanceEntity.
 */
public interface HistoricScopeInstanceEntity extends Entity, AttributeModifyRecordWare {

    void markEnded(String deleteReason);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    Date getEndTime();

    void setEndTime(Date endTime);

    Long getDurationInMillis();

    void setDurationInMillis(Long durationInMillis);

    Long getRealDurationInMillis();

    void setRealDurationInMillis(Long realDurationInMillis);

    String getDeleteReason();

    void setDeleteReason(String deleteReason);
}
