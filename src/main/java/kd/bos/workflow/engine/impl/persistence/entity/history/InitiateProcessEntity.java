/*
 * Declares a getter and setter contract for a process-instance record, with lower-case key
 * constants alongside the accessors and no behavior of its own, so implementing classes supply the
 * storage. Localized text such as name, subject, activity name and source name goes through
 * ILocaleString. Identifiers are boxed Long values, which may be null, and both duration values
 * are held as Strings.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.task.AttributeModifyRecordWare;
import kd.bos.workflow.engine.task.TaskInfo;

public interface InitiateProcessEntity extends Entity,TaskInfo, AttributeModifyRecordWare
{

	/**
	 * Interface fields are implicitly public static final, and every key here is lower-case, for
	 * example "businesskey" below versus "businessKey" in HistoryConstants, so the two sets of
	 * constants are not interchangeable.
	 */
	String NAME = "name";
	String SUBJECT = "subject";
	String ENTITYNUMBER = "entitynumber";
	String BILLNO = "billno";
	String BUSINESSKEY = "businesskey";
	String ACTIVITYID = "activityid";
	String ACTIVITYNAME = "activityname";
	String CURRENTTASKID = "currenttaskid";
	String PRESENTASSIGNEE = "presentassignee";
	String ACTIVE = "active";
	String ENDTIME = "endtime";
	String ENDTYPE = "endtype";
	String DELETEREASON = "deletereason";
	String SUSPENSIONSTATE = "suspensionstate";
	String PRIORITYSHOW = "priorityshow";
	String DURATIONINMILLIS = "durationinmillis";
	String REALDURATIONINMILLIS = "realdurationinmillis";

	String STARTUSERID = "startuserid";
	
	String RESOURCEID = "resourceid";
	String BILLTYPE = "billtype";
	String SOURCE = "source";
	String SOURCENAME = "sourcename";
	String URL = "url";
	String MOBILEURL = "mobileurl";
	String PROCESSDEFINITIONID = "processdefinitionid";
	String PROCESSINSTANCEID = "processinstanceid";
	String SUPERPROCESSINSTANCEID = "superprocessinstanceid";
	String ENTRABILLNAME = "entrabillname";
	String PROCESSTYPE = "processtype";
	//保存流程的值
	String PROANDVERSION = "proandversion";
	String CREATORID = "creatorid";
	String MODIFIERID = "modifierid";

	ILocaleString getName();

	void setName(ILocaleString name);

	ILocaleString getSubject();

	void setSubject(ILocaleString subject);

	public String getEntityNumber();

	public void setEntityNumber(String entityNumber);

	String getBillno();

	void setBillno(String billno);
	
	public String getBusinessKey();

	public void setBusinessKey(String businessKey);

	ILocaleString getEntraBillName();

	void setEntraBillName(ILocaleString entraBillName);

	String getActivityId();

	void setActivityId(String activityId);

	ILocaleString getActivityName();

	void setActivityName(ILocaleString activityName);

	String getCurrentTaskId();

	void setCurrentTaskId(String currentTaskId);

	ILocaleString getPresentAssignee();

	void setPresentAssignee(ILocaleString presentAssignee);

	/**
	 * A primitive boolean, so unlike the Long identifiers it has no unset state and cannot be
	 * null.
	 */
	boolean isActive();

	void setActive(boolean active);

	Date getEndTime();

	void setEndTime(Date endTime);

	String getEndType();

	void setEndType(String endType);

	String getDeleteReason();

	void setDeleteReason(String deleteReason);
	

	String getSuspensionState();

	void setSuspensionState(String suspensionState);

	String getPriorityShow();

	void setPriorityShow(String priorityShow);

	/**
	 * Both durations are typed as String, so callers that need arithmetic on them must parse them
	 * first.
	 */
	String getDurationInMillis();

	void setDurationInMillis(String durationInMillis);

	String getRealDurationInMillis();

	void setRealDurationInMillis(String realDurationInMillis);

	/**
	 * A boxed Long lets an unset start user be null, and unboxing that null into a long throws
	 * NullPointerException.
	 */
	Long getStartUserId();


	void setStartUserId(Long startUserId);

	String getResourceId();

	void setResourceId(String resourceId);

	String getBillType();

	void setBillType(String billType);

	public String getSource();

	public void setSource(String source);

	ILocaleString getSourceName();

	void setSourceName(ILocaleString sourceName);

	String getUrl();

	void setUrl(String url);

	String getMobileUrl();

	void setMobileUrl(String mobileUrl);

	public Long getProcessDefinitionId();

	public void setProcessDefinitionId(Long processDefinitionId);

	/**
	 * These accessors spell Processinstance with a lower-case i, unlike getProcessDefinitionId
	 * above, and implementations must use this exact spelling to override them.
	 */
	Long getProcessinstanceId();

	void setProcessinstanceId(Long processInstanceId);

	Long getSuperProcessinstanceId();

	void setSuperProcessinstanceId(Long superProcessInstanceId);
	
	public String getProcessType();

	public void setProcessType(String processType);

	public String getProAndVersion();
	
	public void setProAndVersion(String proAndVersion);

	/**
	 * The creator and modifier accessors also take and return boxed Long, so an unset id can be
	 * passed and returned as null.
	 */
	public void setModifierId(Long MODIFIERID);
	public Long getModifierId();

	public void setCreatorId(Long CREATORID);
	public Long getCreatorId();

}
