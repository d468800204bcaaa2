/*
 * Carries the new values for an existing process record, picked out by processId: names, current
 * activity and assignee, state and end. Compared with CreateProcessParams it leaves out the
 * entity, bill, operator, source and link fields and adds endTime. The String-to-String maps start
 * as empty HashMaps, the other object fields start null, and active starts false.
 */
package kd.bos.workflow.engine.process;

import java.util.HashMap;
import java.util.Date;
import java.util.Map;

/**
 * 更新发起流程的参数
 */
public class UpdateProcessParams {

	private Long processId;
	/**
	 * Setters replace these maps rather than copying into them, so a caller's later changes to a
	 * passed map show here.
	 */
	private Map<String, String> name = new HashMap<>();
	private Map<String, String> subject = new HashMap<>();
	private String activityId;
	private Map<String, String> activityName = new HashMap<>();
	private String taskId;
	private Map<String, String> presentAssignee = new HashMap<>();
	private String proAndVersion;
	private String suspensionState;
	/**
	 * Primitive: an update built without calling setActive carries false, not an absent value.
	 */
	private boolean active;
	private String endType;
	/**
	 * Null until set; it is the only field not found in CreateProcessParams.
	 */
	private Date endTime;

	public Long getProcessId() {
		return processId;
	}

	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public Map<String, String> getName() {
		return name;
	}

	public void setName(Map<String, String> name) {
		this.name = name;
	}

	public Map<String, String> getSubject() {
		return subject;
	}

	public void setSubject(Map<String, String> subject) {
		this.subject = subject;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public Map<String, String> getActivityName() {
		return activityName;
	}

	public void setActivityName(Map<String, String> activityName) {
		this.activityName = activityName;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public Map<String, String> getPresentAssignee() {
		return presentAssignee;
	}

	public void setPresentAssignee(Map<String, String> presentAssignee) {
		this.presentAssignee = presentAssignee;
	}

	public String getProAndVersion() {
		return proAndVersion;
	}

	public void setProAndVersion(String proAndVersion) {
		this.proAndVersion = proAndVersion;
	}

	public String getSuspensionState() {
		return suspensionState;
	}

	public void setSuspensionState(String suspensionState) {
		this.suspensionState = suspensionState;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getEndType() {
		return endType;
	}

	public void setEndType(String endType) {
		this.endType = endType;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

}
