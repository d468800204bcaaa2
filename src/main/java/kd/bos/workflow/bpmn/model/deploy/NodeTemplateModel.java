/*
 * Serializable carrier of one imported node template: its id, number, name, node type, the process
 * type it is for, and the node settings as JSON text. Each field is read and written through a
 * plain getter and setter with no checks.
 */
package kd.bos.workflow.bpmn.model.deploy;

import java.io.Serializable;

/**
 * 节点模板导入模型: an imported node template, its number, name, node type, the process type it is
 * for and the node settings (JSON).
 */
public class NodeTemplateModel implements Serializable {

	private static final long serialVersionUID = 2839155360870372934L;

	private Long id;
	private String number;
	private String name;
	private String nodeType;
	private String processType;
	/**
	 * The settings are kept as raw JSON text and are neither parsed nor validated here.
	 */
	private String data;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getProcessType() {
		return processType;
	}

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
