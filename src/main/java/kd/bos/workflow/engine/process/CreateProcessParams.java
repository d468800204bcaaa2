/*
 * Carries what is needed to create a process record for a process run in an external system: ids,
 * bill data, current activity and assignee, state, source and links. It is a bare bean whose
 * setters store values as given. The String-to-String maps start as empty HashMaps and the other
 * fields start null or false, so a caller may fill the maps through their getters without setting
 * them first.
 */
package kd.bos.workflow.engine.process;

import java.util.HashMap;
import java.util.Map;
import kd.bos.workflow.engine.task.BizType;

/**
 * 发起流程（外部系统流程）的参数
 */
public class CreateProcessParams {

	/**
	 * DeleteProcessParams and UpdateProcessParams also carry a Long processId.
	 */
	private Long processId;
	/**
	 * These maps are never null unless a setter is handed null, since a setter replaces the map
	 * itself rather than copying into it.
	 */
	private Map<String, String> name = new HashMap<>();
	private Map<String, String> subject = new HashMap<>();
	private String entityNumber;
	private String billno;
	private String businessKey;
	private Map<String, String> entraBillName = new HashMap<>();
	private String activityId;
	private Map<String, String> activityName = new HashMap<>();
	/**
	 * Held as a String, unlike processId, which is a Long.
	 */
	private String taskId;
	private Map<String, String> presentAssignee = new HashMap<>();
	/**
	 * A single String, and nothing here splits it into process and version.
	 */
	private String proAndVersion;
	private String suspensionState;
	/**
	 * Primitive, so it reads false unless set true; it has no unset state as the object fields do.
	 */
	private boolean active;
	private String endType;
	/**
	 * Spelled operaterId in both accessor names, which callers must match.
	 */
	private Long operaterId;
	private String source;
	private Map<String, String> sourceName = new HashMap<>();
	/**
	 * Null until set; unlike the maps it has no default.
	 */
	private BizType bizType;
	private String resourceId;
	/**
	 * Separate desktop and mobile links, both null until set.
	 */
	private String url;
	private String mobileUrl;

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

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public Map<String, String> getEntraBillName() {
		return entraBillName;
	}

	public void setEntraBillName(Map<String, String> entraBillName) {
		this.entraBillName = entraBillName;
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

	public Long getOperaterId() {
		return operaterId;
	}

	public void setOperaterId(Long operaterId) {
		this.operaterId = operaterId;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Map<String, String> getSourceName() {
		return sourceName;
	}

	public void setSourceName(Map<String, String> sourceName) {
		this.sourceName = sourceName;
	}

	public BizType getBizType() {
		return bizType;
	}

	public void setBizType(BizType bizType) {
		this.bizType = bizType;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMobileUrl() {
		return mobileUrl;
	}

	public void setMobileUrl(String mobileUrl) {
		this.mobileUrl = mobileUrl;
	}

}
