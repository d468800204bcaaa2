/*
 * Carries the base data of an engine event: a required type and optional execution,
 * process-instance and process-definition ids, each of which may be null.
 */
package kd.bos.workflow.engine.delegate.event.impl;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class ActivitiEventImpl implements ActivitiEvent {

	protected ActivitiEventType type;
	protected Long executionId;
	protected Long processInstanceId;
	protected Long processDefinitionId;

	public ActivitiEventImpl(ActivitiEventType type) {
		// Leaves all three ids null, for events that are not tied to an execution.
		this(type, null, null, null);
	}

	public ActivitiEventImpl(ActivitiEventType type, Long executionId, Long processInstanceId, Long processDefinitionId) {
		// Rejects an event with no type at construction, because dispatch looks listeners up by
		// this type.
		if (type == null) {
			throw new WFIllegalArgumentException("type is null");
		}
		this.type = type;
		this.executionId = executionId;
		this.processInstanceId = processInstanceId;
		this.processDefinitionId = processDefinitionId;
	}

	@Override
	public ActivitiEventType getType() {
		return type;
	}

	public void setType(ActivitiEventType type) {
		this.type = type;
	}

	@Override
	public Long getExecutionId() {
		return executionId;
	}

	public void setExecutionId(Long executionId) {
		this.executionId = executionId;
	}

	@Override
	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	@Override
	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	public void setProcessDefinitionId(Long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	@Override
	public String toString() {
		// Prints the Class object, so an event of type T reads as "class
		// kd.bos.workflow.engine.delegate.event.impl.ActivitiEventImpl - T".
		return getClass() + " - " + type;
	}
}
