/*
 * Extends Job with the fields of an executable job: timing, trace numbers, handler, lock, process
 * ids, state and retries. Through this interface only duration, end time, exception message,
 * handler configuration, lock expiry and owner, process definition id, state and success can be
 * changed; every other field is read-only here.
 */
package kd.bos.workflow.engine.runtime;

import java.util.Date;

/**
 * 可执行的作业（流程作业与事件作业共有）
 */
public interface ExecuteJob extends Job {

	Date getCreateDate();

	Date getModifyDate();

	String getBizTraceNo();

	String getRootTraceNo();

	Date getDuedate();

	Long getDuration();

	void setDuration(Long duration);

	String getElementId();

	Date getEndTime();

	void setEndTime(Date endTime);

	String getEntityNumber();

	String getExceptionMessage();

	void setExceptionMessage(String exceptionMessage);

	Long getExecutionId();

	String getExecutor();

	void setJobHandlerConfiguration(String jobHandlerConfiguration);

	String getJobHandlerType();

	String getJobType();

	Date getLockExpirationTime();

	void setLockExpirationTime(Date lockExpirationTime);

	String getLockOwnerId();

	void setLockOwnerId(String lockOwnerId);

	String getOperation();

	Long getProcessDefinitionId();

	void setProcessDefinitionId(Long processDefinitionId);

	Long getProcessInstanceId();

	String getRepeat();

	Integer getRetries();

	String getSource();

	Long getSrcJobId();

	String getState();

	void setState(String state);

	boolean isExclusive();

	boolean isSuccess();

	void setSuccess(boolean success);
}
