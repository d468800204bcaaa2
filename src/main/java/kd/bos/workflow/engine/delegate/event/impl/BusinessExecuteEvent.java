/*
 * Extends the base event with a task id, business key, value, params and result. No setters or
 * constructor parameters exist for these fields, so they stay null unless a subclass or code in
 * the same package assigns them.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;

/**
 * 业务执行（调用业务操作/服务）成功或失败的事件
 */
public class BusinessExecuteEvent extends ActivitiEventImpl {

	protected Long taskId;
	protected String businessKey;
	protected String value;
	protected Object params;
	protected String result;

	/**
	 * Only the base fields are set here, and a null type is still rejected by the base
	 * constructor.
	 */
	public BusinessExecuteEvent(ActivitiEventType type, Long executionId, Long processInstanceId, Long processDefinitionId) {
		super(type, executionId, processInstanceId, processDefinitionId);
	}

	public Long getTaskId() {
		return taskId;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public String getValue() {
		return value;
	}

	public Object getParams() {
		return params;
	}

	public String getResult() {
		return result;
	}
}
