/*
 * Wraps a DynamicObject as a typed operation log entry: each getter and setter reads or writes one
 * key from OperationLogEntityConstants, and each getter's SimplePropertyAttribute gives the same
 * key as its property name. Most setters store the value as given, but the opinion, secondary
 * opinion and note setters cut text to set lengths, and setNote also fills the note summary. The
 * persistent state map holds only the comment id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class OperationLogEntityImpl extends AbstractEntity implements OperationLogEntity{
	
	private static final long serialVersionUID = 2627219975560721695L;

	/**
	 * Leaves the wrapped object to the parent class.
	 */
	public OperationLogEntityImpl() {

	}

	/**
	 * Wraps an existing dynamic object, so reads and writes go straight to it.
	 */
	public OperationLogEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.COMMENTID)
	public Long getCommentId() {
		return this.dynamicObject.getLong(OperationLogEntityConstants.COMMENTID);
	}

	@Override
	public void setCommentId(Long commentId) {
		this.dynamicObject.set(OperationLogEntityConstants.COMMENTID, commentId);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.BIZIDENTIFYKEY)
	public String getBizIdentifyKey() {
		return this.dynamicObject.getString(OperationLogEntityConstants.BIZIDENTIFYKEY);
	}

	@Override
	public void setBizIdentifyKey(String bizIdentifyKey) {
		this.dynamicObject.set(OperationLogEntityConstants.BIZIDENTIFYKEY, bizIdentifyKey);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.TASKID)
	public Long getTaskId() {
		return this.dynamicObject.getLong(OperationLogEntityConstants.TASKID);
	}

	@Override
	public void setTaskId(Long taskId) {
		this.dynamicObject.set(OperationLogEntityConstants.TASKID, taskId);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.ACTIVITYID)
	public String getActivityId() {
		return this.dynamicObject.getString(OperationLogEntityConstants.ACTIVITYID);
	}

	@Override
	public void setActivityId(String activityId) {
		this.dynamicObject.set(OperationLogEntityConstants.ACTIVITYID, activityId);
	}

	/**
	 * Step is a primitive int, unlike the Long ids.
	 */
	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.STEP)
	public int getStep() {
		return this.dynamicObject.getInt(OperationLogEntityConstants.STEP);
	}

	@Override
	public void setStep(int step) {
		this.dynamicObject.set(OperationLogEntityConstants.STEP, step);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.OWNERID)
	public Long getOwnerId() {
		return this.dynamicObject.getLong(OperationLogEntityConstants.OWNERID);
	}

	@Override
	public void setOwnerId(Long ownerId) {
		this.dynamicObject.set(OperationLogEntityConstants.OWNERID, ownerId);
	}

	/**
	 * Assignee id is kept as a String while owner id is a Long.
	 */
	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.ASSIGNEEID)
	public String getAssigneeId() {
		return this.dynamicObject.getString(OperationLogEntityConstants.ASSIGNEEID);
	}

	@Override
	public void setAssigneeId(String assigneeId) {
		this.dynamicObject.set(OperationLogEntityConstants.ASSIGNEEID, assigneeId);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.TYPE)
	public String getType() {
		return this.dynamicObject.getString(OperationLogEntityConstants.TYPE);
	}

	@Override
	public void setType(String type) {
		this.dynamicObject.set(OperationLogEntityConstants.TYPE, type);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.PROCDEFID)
	public Long getProcDefId() {
		return this.dynamicObject.getLong(OperationLogEntityConstants.PROCDEFID);
	}

	@Override
	public void setProcDefId(Long procDefId) {
		this.dynamicObject.set(OperationLogEntityConstants.PROCDEFID, procDefId);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.PROCINSTID)
	public Long getProcInstId() {
		return this.dynamicObject.getLong(OperationLogEntityConstants.PROCINSTID);
	}

	@Override
	public void setProcInstId(Long procInstId) {
		this.dynamicObject.set(OperationLogEntityConstants.PROCINSTID, procInstId);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.BUSINESSKEY)
	public String getBusinessKey() {
		return this.dynamicObject.getString(OperationLogEntityConstants.BUSINESSKEY);
	}

	@Override
	public void setBusinessKey(String businessKey) {
		this.dynamicObject.set(OperationLogEntityConstants.BUSINESSKEY, businessKey);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.BILLNO)
	public String getBillNo() {
		return this.dynamicObject.getString(OperationLogEntityConstants.BILLNO);
	}

	@Override
	public void setBillNo(String billNo) {
		this.dynamicObject.set(OperationLogEntityConstants.BILLNO, billNo);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.TERMINALWAY)
	public String getTerminalWay() {
		return this.dynamicObject.getString(OperationLogEntityConstants.TERMINALWAY);
	}

	@Override
	public void setTerminalWay(String terminalWay) {
		this.dynamicObject.set(OperationLogEntityConstants.TERMINALWAY, terminalWay);
	}

	/**
	 * Owner, assignee, activity name, opinions, notes and result name are multi-language values,
	 * read with getLocaleString.
	 */
	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.OWNER)
	public ILocaleString getOwner() {
		return this.dynamicObject.getLocaleString(OperationLogEntityConstants.OWNER);
	}

	@Override
	public void setOwner(ILocaleString owner) {
		this.dynamicObject.set(OperationLogEntityConstants.OWNER, owner);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.ASSIGNEE)
	public ILocaleString getAssignee() {
		return this.dynamicObject.getLocaleString(OperationLogEntityConstants.ASSIGNEE);
	}

	@Override
	public void setAssignee(ILocaleString assignee) {
		this.dynamicObject.set(OperationLogEntityConstants.ASSIGNEE, assignee);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.ACTIVITYNAME)
	public ILocaleString getActivityName() {
		return this.dynamicObject.getLocaleString(OperationLogEntityConstants.ACTIVITYNAME);
	}

	@Override
	public void setActivityName(ILocaleString activityName) {
		this.dynamicObject.set(OperationLogEntityConstants.ACTIVITYNAME, activityName);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.OPINION)
	public ILocaleString getOpinion() {
		return this.dynamicObject.getLocaleString(OperationLogEntityConstants.OPINION);
	}

	/**
	 * Opinion text is cut to 2990 characters before it is stored.
	 */
	@Override
	public void setOpinion(ILocaleString opinion) {
		this.dynamicObject.set(OperationLogEntityConstants.OPINION, WfUtils.subILocaleString(opinion, 2990));
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.NOPINION)
	public ILocaleString getNOpinion() {
		return this.dynamicObject.getLocaleString(OperationLogEntityConstants.NOPINION);
	}

	/**
	 * The secondary opinion is cut to 1990 characters, a shorter limit than the main opinion.
	 */
	@Override
	public void setNOpinion(ILocaleString nOpinion) {
		this.dynamicObject.set(OperationLogEntityConstants.NOPINION, WfUtils.subILocaleString(nOpinion, 1990));
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.NOTE)
	public ILocaleString getNote() {
		return this.dynamicObject.getLocaleString(OperationLogEntityConstants.NOTE);
	}

	/**
	 * Stores the full note and a 1000-character summary of it together, so the two stay in step as
	 * long as the note is written only through this setter.
	 */
	@Override
	public void setNote(ILocaleString note) {
		this.dynamicObject.set(OperationLogEntityConstants.NOTE, note);
		this.dynamicObject.set(OperationLogEntityConstants.NOTESUMMARY, WfUtils.subILocaleString(note, 1000));
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.BIZNOTE)
	public ILocaleString getBizNote() {
		return this.dynamicObject.getLocaleString(OperationLogEntityConstants.BIZNOTE);
	}

	@Override
	public void setBizNote(ILocaleString bizNote) {
		this.dynamicObject.set(OperationLogEntityConstants.BIZNOTE, bizNote);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.RESULTNUMBER)
	public String getResultNumber() {
		return this.dynamicObject.getString(OperationLogEntityConstants.RESULTNUMBER);
	}

	@Override
	public void setResultNumber(String resultNumber) {
		this.dynamicObject.set(OperationLogEntityConstants.RESULTNUMBER, resultNumber);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.RESULTNAME)
	public ILocaleString getResultName() {
		return this.dynamicObject.getLocaleString(OperationLogEntityConstants.RESULTNAME);
	}

	@Override
	public void setResultName(ILocaleString resultName) {
		this.dynamicObject.set(OperationLogEntityConstants.RESULTNAME, resultName);
	}

	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.DECISIONTYPE)
	public String getDecisionType() {
		return this.dynamicObject.getString(OperationLogEntityConstants.DECISIONTYPE);
	}

	@Override
	public void setDecisionType(String decisionType) {
		this.dynamicObject.set(OperationLogEntityConstants.DECISIONTYPE, decisionType);
	}

	/**
	 * Boxed Boolean, read with getBoolean.
	 */
	@Override
	@SimplePropertyAttribute(name = OperationLogEntityConstants.ISPUBLIC)
	public Boolean getIsPublic() {
		return this.dynamicObject.getBoolean(OperationLogEntityConstants.ISPUBLIC);
	}

	@Override
	public void setIsPublic(Boolean isPublic) {
		this.dynamicObject.set(OperationLogEntityConstants.ISPUBLIC, isPublic);
	}

	/**
	 * The map carries only the comment id; none of the other fields are part of it.
	 */
	@Override
	public Object getPersistentState() {
		Map<String, Object> persistentState = new HashMap<String, Object>();
		persistentState.put(OperationLogEntityConstants.COMMENTID, getCommentId());
		return persistentState;
	}

}
