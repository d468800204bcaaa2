/*
 * Declares access to one compacted row holding a process instance's business key and its
 * serialized operation logs.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_historicproccompact.
 */
public interface HistoricProcCompactEntity extends Entity {

    Long getProcessInstanceId();

    String getOperationLog();

    void setOperationLog(String operationLog);

    String getBusinessKey();

    void setBusinessKey(String businessKey);
}
