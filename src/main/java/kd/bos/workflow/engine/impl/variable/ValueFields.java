/*
 * Mutable holder of one variable's value together with the process instance and task it belongs
 * to; each field, name_2 included, has a plain getter and setter, and nothing is checked or
 * converted.
 */
package kd.bos.workflow.engine.impl.variable;

/**
 * 变量的值与所属
 */
public class ValueFields {

	private String name_2;
	private Long processInstanceId;
	private Long taskId;
	private Object value;

	public String getName_2() {
		return name_2;
	}

	public void setName_2(String name_2) {
		this.name_2 = name_2;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

}
