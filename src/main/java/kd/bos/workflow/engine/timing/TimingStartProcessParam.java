/*
 * Pairs a process definition with the id of its timed start activity; an IProcessStarter receives
 * this pair.
 */
package kd.bos.workflow.engine.timing;

import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 定时启动流程的参数：流程定义与定时开始节点
 */
public class TimingStartProcessParam {

	/**
	 * Holds the definition entity itself, not just its id.
	 */
	private ProcessDefinitionEntity processDefinition;
	private String startActivityId;

	public TimingStartProcessParam() {
	}

	/**
	 * Stores both values without checks. The empty constructor leaves both null.
	 */
	public TimingStartProcessParam(ProcessDefinitionEntity processDefinition, String startActivityId) {
		this.processDefinition = processDefinition;
		this.startActivityId = startActivityId;
	}

	public ProcessDefinitionEntity getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(ProcessDefinitionEntity processDefinition) {
		this.processDefinition = processDefinition;
	}

	public String getStartActivityId() {
		return startActivityId;
	}

	public void setStartActivityId(String startActivityId) {
		this.startActivityId = startActivityId;
	}

}
