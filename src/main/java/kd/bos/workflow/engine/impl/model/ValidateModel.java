/*
 * Describes one check to run before a process is submitted: the activity it belongs to, its name
 * in several languages, and the type and content of the check.
 */
package kd.bos.workflow.engine.impl.model;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 流程提交前需校验的模型：节点与校验内容
 */
public class ValidateModel {

	private String activityId;
	/**
	 * A locale-aware name, so one object can hold the activity name for several languages.
	 */
	private ILocaleString activityName;
	/**
	 * Type and content are plain strings, and nothing here checks them.
	 */
	private String validateType;
	private String validateContent;

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public ILocaleString getActivityName() {
		return activityName;
	}

	public void setActivityName(ILocaleString activityName) {
		this.activityName = activityName;
	}

	public String getValidateType() {
		return validateType;
	}

	public void setValidateType(String validateType) {
		this.validateType = validateType;
	}

	public String getValidateContent() {
		return validateContent;
	}

	public void setValidateContent(String validateContent) {
		this.validateContent = validateContent;
	}

}
