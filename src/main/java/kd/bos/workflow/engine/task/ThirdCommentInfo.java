/*
 * Plain bean for an approval record that an external system writes in, linking a result and an
 * audit message to a process instance, a task and a user. The result name, the audit message and
 * the activity name each have a plain String and an ILocaleString form. Nothing here keeps the two
 * forms in step, so a writer must fill whichever form the reader uses. Every field except the
 * attachment map starts null and is read and written only through its matching getter and setter.
 */
package kd.bos.workflow.engine.task;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 外部系统写入的审批记录
 */
public class ThirdCommentInfo {

	private Long id;
	private Long processInstanceId;
	private Long taskId;
	private Long userId;
	/**
	 * Kept alongside userId. Neither value is derived from the other here, so both must be set if
	 * both are read.
	 */
	private String userNum;
	private String resultNumber;
	private String decisiontype;
	private String resultName;
	/**
	 * Localized form of resultName. It is set on its own and never computed from the plain value.
	 */
	private ILocaleString resultNameLocale;
	/**
	 * Held as a Long rather than a date type. Nothing here converts or checks the value.
	 */
	private Long auditTime;
	private String auditMesssage;
	/**
	 * Localized form of the audit message, set independently of the plain String field above.
	 */
	private ILocaleString auditMessageLocale;
	private String terminal;
	private String subactivityName;
	private String sourceApp;
	private String sourceSystem;
	/**
	 * Maps a Long id to a localized string per entry. It starts as an empty map so callers can put
	 * entries directly, while setAttchments may swap in any map, null included.
	 */
	private Map<Long, ILocaleString> attchments = new HashMap<>();
	private String bizidentifykey;
	private String businesskey;
	private String group;
	private String activityName;
	/**
	 * Localized form of activityName, again set independently of the plain value.
	 */
	private ILocaleString activityNameLocale;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getUserNum() {
		return userNum;
	}

	public void setUserNum(String userNum) {
		this.userNum = userNum;
	}

	public String getResultNumber() {
		return resultNumber;
	}

	public void setResultNumber(String resultNumber) {
		this.resultNumber = resultNumber;
	}

	public String getDecisiontype() {
		return decisiontype;
	}

	public void setDecisiontype(String decisiontype) {
		this.decisiontype = decisiontype;
	}

	public String getResultName() {
		return resultName;
	}

	public void setResultName(String resultName) {
		this.resultName = resultName;
	}

	public ILocaleString getResultNameLocale() {
		return resultNameLocale;
	}

	public void setResultNameLocale(ILocaleString resultNameLocale) {
		this.resultNameLocale = resultNameLocale;
	}

	public Long getAuditTime() {
		return auditTime;
	}

	public void setAuditTime(Long auditTime) {
		this.auditTime = auditTime;
	}

	public String getAuditMesssage() {
		return auditMesssage;
	}

	public void setAuditMesssage(String auditMesssage) {
		this.auditMesssage = auditMesssage;
	}

	public ILocaleString getAuditMessageLocale() {
		return auditMessageLocale;
	}

	public void setAuditMessageLocale(ILocaleString auditMessageLocale) {
		this.auditMessageLocale = auditMessageLocale;
	}

	public String getTerminal() {
		return terminal;
	}

	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	public String getSubactivityName() {
		return subactivityName;
	}

	public void setSubactivityName(String subactivityName) {
		this.subactivityName = subactivityName;
	}

	public String getSourceApp() {
		return sourceApp;
	}

	public void setSourceApp(String sourceApp) {
		this.sourceApp = sourceApp;
	}

	public String getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(String sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	/**
	 * Returns the stored map itself, so entries a caller adds or removes change this record.
	 */
	public Map<Long, ILocaleString> getAttchments() {
		return attchments;
	}

	public void setAttchments(Map<Long, ILocaleString> attchments) {
		this.attchments = attchments;
	}

	public String getBizidentifykey() {
		return bizidentifykey;
	}

	public void setBizidentifykey(String bizidentifykey) {
		this.bizidentifykey = bizidentifykey;
	}

	public String getBusinesskey() {
		return businesskey;
	}

	public void setBusinesskey(String businesskey) {
		this.businesskey = businesskey;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public ILocaleString getActivityNameLocale() {
		return activityNameLocale;
	}

	public void setActivityNameLocale(ILocaleString activityNameLocale) {
		this.activityNameLocale = activityNameLocale;
	}

}
