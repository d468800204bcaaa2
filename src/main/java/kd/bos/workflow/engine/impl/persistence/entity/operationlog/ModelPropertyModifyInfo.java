/*
 * Holds one edited property of a BPMN model: the model, the flow element id, a path, and the old
 * and new values as strings, plus an optional language.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.workflow.bpmn.model.BpmnModel;

public class ModelPropertyModifyInfo {
	private BpmnModel bpmnModel;
	private String flowElementId;
	private String path;
	private String oldVal;
	private String newVal;
	/**
	 * Not set by the constructor, so this stays null until setLang is called.
	 */
	private String lang;

	/**
	 * Takes everything except the language.
	 */
	public ModelPropertyModifyInfo(BpmnModel bpmnModel, String flowElementId, String path, String oldVal,
			String newVal) {
		this.bpmnModel = bpmnModel;
		this.flowElementId = flowElementId;
		this.path = path;
		this.oldVal = oldVal;
		this.newVal = newVal;
	}

	public BpmnModel getBpmnModel() {
		return bpmnModel;
	}

	public void setBpmnModel(BpmnModel bpmnModel) {
		this.bpmnModel = bpmnModel;
	}

	public String getFlowElementId() {
		return flowElementId;
	}

	public void setFlowElementId(String flowElementId) {
		this.flowElementId = flowElementId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getOldVal() {
		return oldVal;
	}

	public void setOldVal(String oldVal) {
		this.oldVal = oldVal;
	}

	public String getNewVal() {
		return newVal;
	}

	public void setNewVal(String newVal) {
		this.newVal = newVal;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

}
