/*
 * An event about an asynchronous job, such as a failed or finished execution. Its fields have no
 * setters and are filled only by the two createAsyncMessageEvent overloads in
 * ActivitiEventBuilder.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * 异步作业事件（如作业执行失败）
 */
public class ActivitiAsyncMessageEventImpl extends ActivitiEventImpl {

	protected String jobHandlerType;
	protected String jobHandlerConfiguration;
	/**
	 * The job object itself, which stays null when the builder is called with the separate-values
	 * overload.
	 */
	protected Object job;
	protected String activityId;
	protected String businessKey;
	/**
	 * When the builder receives a null job, the job id, activity, business key and entity number
	 * all stay null.
	 */
	protected Long jobId;
	protected String entityNumber;
	protected Throwable cause;

	public ActivitiAsyncMessageEventImpl(ActivitiEventType type) {
		super(type);
	}

	public String getJobHandlerType() {
		return jobHandlerType;
	}

	public String getJobHandlerConfiguration() {
		return jobHandlerConfiguration;
	}

	public Object getJob() {
		return job;
	}

	public String getActivityId() {
		return activityId;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public Long getJobId() {
		return jobId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public Throwable getCause() {
		return cause;
	}
}
