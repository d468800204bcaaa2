package kd.bos.bec.engine.persistence.job;

import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractWfJobEntity;

/**
 * An event job that failed for good or was suspended (evt_deadletterjob). Its id is the root job
 * id of the job it was made from, so a job chain has one dead letter at most.
 */
public interface EvtDeadLetterJobEntity extends AbstractWfJobEntity {

    void setRootJobId(Long rootJobId);

    void setAppNumForSubApp(String appNumForSubApp);

    void setBizKey(String bizKey);

    void setErrorCode(String errorCode);

    void setErrorType(String errorType);

    void setSolution(String solution);

    void setExceptionStackMessage(String exceptionStackMessage);
}
