/*
 * Mutable holder of the inputs for adding the subtask. It carries the parent task id, the handling
 * user, an audit number, a localized audit message and a variables map.
 */
package kd.bos.workflow.engine.task;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 为会签任务补一个已完成的子任务的参数
 */
public class AddYunzhijiaTaskParam {

	private Long parentTaskId;
	private Long userId;
	private String auditNumber;
	private ILocaleString auditMessage;
	/**
	 * The map starts empty, so callers can put entries without a null check. setVariables replaces
	 * the whole instance and may set it to null.
	 */
	private Map<String, Object> variables = new HashMap<>();

	public Long getParentTaskId() {
		return parentTaskId;
	}

	public void setParentTaskId(Long parentTaskId) {
		this.parentTaskId = parentTaskId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getAuditNumber() {
		return auditNumber;
	}

	public void setAuditNumber(String auditNumber) {
		this.auditNumber = auditNumber;
	}

	public ILocaleString getAuditMessage() {
		return auditMessage;
	}

	public void setAuditMessage(ILocaleString auditMessage) {
		this.auditMessage = auditMessage;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

}
