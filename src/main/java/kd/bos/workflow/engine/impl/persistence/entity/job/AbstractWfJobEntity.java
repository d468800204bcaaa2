/*
 * Adds to the common job contract the scheduling, retry, lock, tracing and outcome fields of an
 * engine job, and takes the run contract from ExecuteJob. Each property is a getter and setter
 * pair. AbstractWfJobEntityImpl keeps every one of them in its wrapped record, and reports
 * retries, duedate, state and both lock fields among its persistent state.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * A job of the workflow engine, run or waiting to run.
 */
public interface AbstractWfJobEntity extends AbstractJobEntity, ExecuteJob {

    String getJobType();

    void setJobType(String jobType);

    boolean isExclusive();

    void setExclusive(boolean exclusive);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    String getOperation();

    void setOperation(String operation);

    Date getDuedate();

    void setDuedate(Date duedate);

    String getRepeat();

    void setRepeat(String repeat);

    Integer getRetries();

    void setRetries(Integer retries);

    String getRootTraceNo();

    void setRootTraceNo(String rootTraceNo);

    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);

    /**
     * The lock owner and lockExpirationTime travel together, and both appear in the persistent
     * state of AbstractWfJobEntityImpl.
     */
    String getLockOwnerId();

    void setLockOwnerId(String lockOwnerId);

    Date getLockExpirationTime();

    void setLockExpirationTime(Date lockExpirationTime);

    String getExecutor();

    void setExecutor(String executor);

    boolean isSuccess();

    void setSuccess(boolean success);

    Date getEndTime();

    void setEndTime(Date endTime);

    Long getDuration();

    void setDuration(Long duration);

    String getState();

    void setState(String state);

    String getSource();

    void setSource(String source);
}
