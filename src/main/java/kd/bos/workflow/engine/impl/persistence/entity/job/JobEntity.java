package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_job.
 */
public interface JobEntity extends Entity {

    String getAppNumForSubApp();

    String getBizTraceNo();

    String getBusinessKey();

    Date getDuedate();

    Long getDuration();

    String getElementId();

    Date getEndTime();

    String getEntityNumber();

    String getExceptionMessage();

    ExecutionEntity getExecution();

    Long getExecutionId();

    String getExecutor();

    String getJobHandlerConfiguration();

    String getJobHandlerType();

    String getJobType();

    Date getLockExpirationTime();

    String getLockOwnerId();

    String getOperation();

    long getOrgUnitId();

    String getOrgViewId();

    Long getProcessDefinitionId();

    Long getProcessInstanceId();

    String getRepeat();

    RepeatJobModel getRepeatJobModel();

    Integer getRetries();

    Long getRootJobId();

    String getRootTraceNo();

    String getSource();

    Long getSrcJobId();

    String getState();

    boolean isSuccess();

    void setAppNumForSubApp(String appNumForSubApp);

    void setBizTraceNo(String bizTraceNo);

    void setBusinessKey(String businessKey);

    void setDuedate(Date duedate);

    void setDuration(Long duration);

    void setElementId(String elementId);

    void setEndTime(Date endTime);

    void setEntityNumber(String entityNumber);

    void setExceptionMessage(String exceptionMessage);

    void setExclusive(boolean exclusive);

    void setExecutionId(Long executionId);

    void setExecutor(String executor);

    void setJobHandlerConfiguration(String jobHandlerConfiguration);

    void setJobHandlerType(String jobHandlerType);

    void setJobType(String jobType);

    void setLockOwnerId(String lockOwnerId);

    void setOperation(String operation);

    void setOrgUnitId(long orgUnitId);

    void setOrgViewId(String orgViewId);

    void setProcessDefinitionId(Long processDefinitionId);

    void setProcessInstanceId(Long processInstanceId);

    void setRepeat(String repeat);

    void setRetries(Integer retries);

    void setRootJobId(Long rootJobId);

    void setRootTraceNo(String rootTraceNo);

    void setSource(String source);

    void setSrcJobId(Long srcJobId);

    void setState(String state);

    void setSuccess(Boolean success);
}
