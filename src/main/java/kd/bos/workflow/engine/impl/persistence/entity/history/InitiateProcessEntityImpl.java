/*
 * Wraps one record of the wf_myinitiateprocess dynamic entity: each stored property is read from
 * and written to the inherited dynamicObject under a lower-case key, and getPersistentState copies
 * 30 of those keys into a map. Some setters shorten text before storing it, while the rest store
 * their argument as given. Members from the inherited contract that have no backing field here
 * return null, 0 or false, or do nothing. Only setActive gathers a change record, and
 * getAttributesModifyRecords and clearAttributesModifyRecords expose and reset the map held in
 * attributeModifyRecords.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

public class InitiateProcessEntityImpl extends AbstractEntity implements InitiateProcessEntity, Serializable {

	/**
	 * Fixed so that serialized instances keep matching this class while it stays compatible.
	 */
	private static final long serialVersionUID = -1845026576700259999L;

	/**
	 * Leaves dynamicObject to whatever the superclass no-argument constructor sets up; the
	 * accessors below all go through that field.
	 */
	public InitiateProcessEntityImpl() {
    }

    @Override
    public String getDynObjTypeName() {
        // Entity type name of the backing dynamic object; the keys used by every accessor below
        // are properties of this type.
        return "wf_myinitiateprocess";
    }

    /**
     * Wraps an existing record, so the getters read whatever values that object already holds.
     */
    public InitiateProcessEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Object getPersistentState() {
        // Capacity 30 matches the 30 keys put below; modifierid and creatorid have accessors but
        // are not part of this map.
        Map<String, Object> persistentState = new HashMap<>(30);
        persistentState.put("name", getName());
        persistentState.put("subject", getSubject());
        persistentState.put("entitynumber", getEntityNumber());

        persistentState.put("billno", getBillno());
        
        persistentState.put("businesskey", getBusinessKey());

        persistentState.put("activityid", getActivityId());
        persistentState.put("activityname", getActivityName());

        persistentState.put("currenttaskid", getCurrentTaskId());

        persistentState.put("presentassignee", getPresentAssignee());

        // Stored under the key "active", although the getter is named isActive.
        persistentState.put("active", isActive());
        persistentState.put("endtime", getEndTime());
        persistentState.put("endtype", getEndType());

        persistentState.put("deletereason", getDeleteReason());
        persistentState.put("suspensionstate", getSuspensionState());
        persistentState.put("priorityshow", getPriorityShow());
        persistentState.put("durationinmillis", getDurationInMillis());
        persistentState.put("realdurationinmillis", getRealDurationInMillis());
        persistentState.put("startuserid", getStartUserId());
        persistentState.put("resourceid", getResourceId());

        persistentState.put("billtype", getBillType());
        persistentState.put("source", getSource());
        persistentState.put("sourcename", getSourceName());
        persistentState.put("mobileurl", getMobileUrl());
        persistentState.put("url", getUrl());

        persistentState.put("processdefinitionid", getProcessDefinitionId());
        // Reads through getProcessinstanceId, which returns the stored id; getProcessInstanceId
        // further down returns null.
        persistentState.put("processinstanceid", getProcessinstanceId());
        persistentState.put("superprocessinstanceid", getSuperProcessinstanceId());

        persistentState.put("entrabillname", getEntraBillName());
        
		persistentState.put("processtype", getProcessType());

		persistentState.put("proandversion", getProAndVersion());
        return persistentState;
    }

    @SimplePropertyAttribute(name = "name")
    @Override
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        // The name passes through WfUtils.subILocaleString with a limit of 190 before it is
        // stored; the String overload below stores nothing.
        ILocaleString newName = WfUtils.subILocaleString(name, 190);
        dynamicObject.set("name", newName);
    }

    /**
     * Takes a plain String but writes no field; only the ILocaleString setter changes "name".
     */
    public void setName(String name) {
    }

    @SimplePropertyAttribute(name = "subject")
    @Override
    public ILocaleString getSubject() {
        return dynamicObject.getLocaleString("subject");
    }

    @Override
    public void setSubject(ILocaleString subject) {
        // Subject is limited to 1900 through the same helper used for the name.
        ILocaleString newSubject = WfUtils.subILocaleString(subject, 1900);
        dynamicObject.set("subject", newSubject);
    }

    /**
     * Like the String setName, this overload leaves "subject" unchanged.
     */
    public void setSubject(String subject) {
    }

    @SimplePropertyAttribute(name = "entitynumber")
    @Override
    public String getEntityNumber() {
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entitynumber", entityNumber);
    }

    @SimplePropertyAttribute(name = "billno")
    @Override
    public String getBillno() {
        return dynamicObject.getString("billno");
    }

    @Override
    public void setBillno(String billno) {
        dynamicObject.set("billno", billno);
    }

    @SimplePropertyAttribute(name = "businesskey")
    @Override
    public String getBusinessKey() {
        return dynamicObject.getString("businesskey");
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businesskey", businessKey);
    }

    @SimplePropertyAttribute(name = "entrabillname")
	@Override
	public ILocaleString getEntraBillName() {
		return dynamicObject.getLocaleString("entrabillname");
	}

	@Override
	public void setEntraBillName(ILocaleString entraBillName) {
		// Stored as given, with no length limit, unlike name and subject.
		dynamicObject.set("entrabillname", entraBillName);
	}

    @SimplePropertyAttribute(name = "activityid")
    @Override
    public String getActivityId() {
        return dynamicObject.getString("activityid");
    }

    @Override
    public void setActivityId(String activityId) {
		// A null id is stored as null, and only ids longer than 1990 characters are cut; a
		// 2000-character id keeps its first 1990 characters.
		dynamicObject.set("activityid",
				activityId != null && activityId.length() > 1990 ? activityId.substring(0, 1990) : activityId);
    }

    @SimplePropertyAttribute(name = "activityname")
    @Override
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityname");
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        // Activity name is limited to 490 before storing.
        ILocaleString newActivityName = WfUtils.subILocaleString(activityName, 490);
        dynamicObject.set("activityname", newActivityName);
    }

    @SimplePropertyAttribute(name = "currenttaskid")
    @Override
    public String getCurrentTaskId() {
        return dynamicObject.getString("currenttaskid");
    }

    @Override
    public void setCurrentTaskId(String currentTaskId) {
        dynamicObject.set("currenttaskid", currentTaskId);
    }

    @SimplePropertyAttribute(name = "presentassignee")
    @Override
    public ILocaleString getPresentAssignee() {
        return dynamicObject.getLocaleString("presentassignee");
    }

    @Override
    public void setPresentAssignee(ILocaleString presentAssignee) {
        // Assignee text is limited to 1900, the same limit the subject uses.
        ILocaleString newPresentAssignee = WfUtils.subILocaleString(presentAssignee, 1900);
        dynamicObject.set("presentassignee", newPresentAssignee);
    }

    @SimplePropertyAttribute(name = "active")
    @Override
    public boolean isActive() {
        return dynamicObject.getBoolean("active");
    }

    @Override
    public void setActive(boolean active) {
        // Called before the set, so the record is gathered while dynamicObject still holds the
        // previous value of "active".
        gatherAttributeModifyRecord("active", active);
        dynamicObject.set("active", active);

    }

    @SimplePropertyAttribute(name = "endtime")
    @Override
    public Date getEndTime() {
        return dynamicObject.getDate("endtime");
    }

    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endtime", endTime);
    }

    @SimplePropertyAttribute(name = "endtype")
    @Override
    public String getEndType() {
        return dynamicObject.getString("endtype");
    }

    @Override
    public void setEndType(String endType) {
        dynamicObject.set("endtype", endType);
    }

    @SimplePropertyAttribute(name = "deletereason")
    @Override
    public String getDeleteReason() {
        return dynamicObject.getString("deletereason");
    }

    @Override
    public void setDeleteReason(String deleteReason) {
		// Only reasons longer than 200 characters are cut, and then to 190: a 195-character reason
		// is kept whole, while a 201-character reason becomes 190 characters.
		String newDr = deleteReason != null && deleteReason.length() > 200 ? deleteReason.substring(0, 190)
				: deleteReason;
        dynamicObject.set("deletereason", newDr);
    }

    @SimplePropertyAttribute(name = "suspensionstate")
    @Override
    public String getSuspensionState() {
        return dynamicObject.getString("suspensionstate");
    }

    @Override
    public void setSuspensionState(String suspensionState) {
        dynamicObject.set("suspensionstate", suspensionState);
    }

    @SimplePropertyAttribute(name = "priorityshow")
    @Override
    public String getPriorityShow() {
        return dynamicObject.getString("priorityshow");
    }

    @Override
    public void setPriorityShow(String priorityShow) {
        dynamicObject.set("priorityshow", priorityShow);
    }

    @SimplePropertyAttribute(name = "durationinmillis")
    @Override
    public String getDurationInMillis() {
        // Duration is kept as a String, not a number, both here and in getPersistentState.
        return dynamicObject.getString("durationinmillis");
    }

    @Override
    public void setDurationInMillis(String durationInMillis) {
        dynamicObject.set("durationinmillis", durationInMillis);
    }

    @SimplePropertyAttribute(name = "realdurationinmillis")
    @Override
    public String getRealDurationInMillis() {
        return dynamicObject.getString("realdurationinmillis");
    }

    @Override
    public void setRealDurationInMillis(String realDurationInMillis) {
        dynamicObject.set("realdurationinmillis", realDurationInMillis);
    }

    @SimplePropertyAttribute(name = "startuserid")
    @Override
    public Long getStartUserId() {
        // Ids of this entity are read as Long through getLong, so callers get a boxed value.
        return dynamicObject.getLong("startuserid");
    }

    @Override
    public void setStartUserId(Long startUserId) {
        dynamicObject.set("startuserid", startUserId);
    }

    @SimplePropertyAttribute(name = "resourceid")
    @Override
    public String getResourceId() {
        return dynamicObject.getString("resourceid");
    }

    @Override
    public void setResourceId(String resourceId) {
        dynamicObject.set("resourceid", resourceId);
    }

    @SimplePropertyAttribute(name = "billtype")
    @Override
    public String getBillType() {
        return dynamicObject.getString("billtype");
    }

    @Override
    public void setBillType(String billType) {
        dynamicObject.set("billtype", billType);
    }

    @SimplePropertyAttribute(name = "source")
    @Override
    public String getSource() {
        return dynamicObject.getString("source");
    }

    @Override
    public void setSource(String source) {
        dynamicObject.set("source", source);
    }

    @SimplePropertyAttribute(name = "sourcename")
    @Override
    public ILocaleString getSourceName() {
        return dynamicObject.getLocaleString("sourcename");
    }

    @Override
    public void setSourceName(ILocaleString sourceName) {
        // Source name is stored without the length limit applied to other locale strings.
        dynamicObject.set("sourcename", sourceName);
    }

    @SimplePropertyAttribute(name = "url")
    @Override
    public String getUrl() {
        return dynamicObject.getString("url");
    }

    @Override
    public void setUrl(String url) {
        dynamicObject.set("url", url);
    }

    @SimplePropertyAttribute(name = "mobileurl")
    @Override
    public String getMobileUrl() {
        return dynamicObject.getString("mobileurl");
    }

    @Override
    public void setMobileUrl(String mobileUrl) {
        dynamicObject.set("mobileurl", mobileUrl);
    }

    @SimplePropertyAttribute(name = "processdefinitionid")
    @Override
    public Long getProcessDefinitionId() {
        return dynamicObject.getLong("processdefinitionid");
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processdefinitionid", processDefinitionId);
    }

    @SimplePropertyAttribute(name = "processinstanceid")
    @Override
    public Long getProcessinstanceId() {
        // Lower-case "instance" in this name separates it from getProcessInstanceId, which does
        // not read this field.
        return dynamicObject.getLong("processinstanceid");
    }

    @Override
    public void setProcessinstanceId(Long processinstanceId) {
        dynamicObject.set("processinstanceid", processinstanceId);
    }

    @SimplePropertyAttribute(name = "superprocessinstanceid")
    @Override
    public Long getSuperProcessinstanceId() {
        return dynamicObject.getLong("superprocessinstanceid");
    }

    @Override
    public void setSuperProcessinstanceId(Long superProcessinstanceId) {
        dynamicObject.set("superprocessinstanceid", superProcessinstanceId);
    }

	@SimplePropertyAttribute(name = "processtype")
	@Override
	public String getProcessType() {
		return dynamicObject.getString("processtype");
	}

	@Override
	public void setProcessType(String processType) {
		dynamicObject.set("processtype", processType);
	}

	@SimplePropertyAttribute(name = "proandversion")
	@Override
	public String getProAndVersion() {
		return dynamicObject.getString("proandversion");
	}

	@Override
	public void setProAndVersion(String proAndVersion) {
		dynamicObject.set("proandversion", proAndVersion);
	}

    @Override
    public void setModifierId(Long modifierId) {
        // The modifier and creator ids are stored on the record but left out of
        // getPersistentState.
        dynamicObject.set("modifierid", modifierId);
    }

    @SimplePropertyAttribute(name = "modifierid")
    @Override
    public Long getModifierId() {
        return dynamicObject.getLong("modifierid");
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorid", creatorId);
    }

    @SimplePropertyAttribute(name = "creatorid")
    @Override
    public Long getCreatorId() {
        return dynamicObject.getLong("creatorid");
	}

	@Override
	public boolean isBizTask() {
		// 默认来源是WF的为流程任务
		return !this.getSource().equalsIgnoreCase("WF");
    }

    @Override
    public ILocaleString getDescription() {
        // From here down, getters return a fixed null, 0 or false and setters ignore their
        // argument, because this record keeps no field for them.
        return null;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String getOwner() {
        return null;
    }

    @Override
    public String getAssignee() {
        return null;
    }

    @Override
    public ILocaleString getTaskAssignee() {
        return null;
    }

    @Override
    public Long getProcessInstanceId() {
        // Returns null even when a process instance id is stored; that value is only available
        // from getProcessinstanceId.
        return null;
    }

    @Override
    public Long getExecutionId() {
        return null;
    }

    @Override
    public String getTaskDefinitionKey() {
        return null;
    }

    @Override
    public Date getDueDate() {
        return null;
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public Long getParentTaskId() {
        return null;
    }

    @Override
    public String getFormKey() {
        return null;
    }

    public Map<String, Object> getTaskLocalVariables() {
        return null;
    }

    public Map<String, Object> getProcessVariables() {
        return null;
    }

    public Date getClaimTime() {
        return null;
    }

    @Override
    public String getMobileFormKey() {
        return null;
    }

    @Override
    public String getProcessingPage() {
        return null;
    }

    @Override
    public String getProcessingMobilePage() {
        return null;
    }

    @Override
    public void setProcessingPage(String processingPage) {
    }

    @Override
    public void setProcessingMobilePage(String processingMobilePage) {
    }

    @Override
    public void setMobileFormKey(String mobileFormKey) {
    }

    @Override
    public void setHandleState(String handleState) {
    }

    @Override
    public Long getStarterId() {
        return null;
    }

    public ILocaleString getParticipantName() {
        return null;
    }

    public void setSubactivityname(String subactivityname) {
    }

    public ILocaleString getSenderName() {
        return null;
    }

    @Override
    public String getBillNo() {
        // Returns null; the stored bill number comes only from getBillno, whose name differs in
        // case.
        return null;
    }

    public String getHandleState() {
        return null;
    }

    @Override
    public ILocaleString getStartName() {
        return null;
    }

    public String getSenderId() {
        return null;
    }

    @Override
    public ILocaleString getEntityName() {
        return null;
    }

    @Override
    public boolean isFromHistory() {
        // Always false for this entity.
        return false;
    }

    @Override
    public String getControl() {
        return null;
    }

    public String getValidateOperation() {
        return null;
    }

    public String getExecutionType() {
        return null;
    }

    public String getBatchOp() {
        return null;
    }

    public String getBizTraceNo() {
        return null;
    }

    @Override
    public ILocaleString getCaptionPC() {
        return null;
    }

    @Override
    public ILocaleString getCaptionMob() {
        return null;
    }

    /**
     * Package-private and shared by reference: getAttributesModifyRecords hands out this same map,
     * so changes to it made by callers are visible here.
     */
    Map<String, AttributeModifyRecord> attributeModifyRecords = new HashMap<>();

    @Override
    public Map<String, AttributeModifyRecord> getAttributesModifyRecords() {
        return attributeModifyRecords;
    }

    @Override
    public void clearAttributesModifyRecords() {
        // Replaces the map instead of emptying it, so a map obtained earlier from
        // getAttributesModifyRecords keeps its entries.
        attributeModifyRecords = new HashMap<>();
    }

    /*
     * 记录属性变更
     */
    private void gatherAttributeModifyRecord(String attribute, Object newValue) {
        // Forwards to the inherited overload together with this record's dynamicObject, so the
        // change is gathered against the current backing record.
        gatherAttributeModifyRecord(dynamicObject, attribute, newValue);
    }
}
