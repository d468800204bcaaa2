/*
 * Keeps the history record of one process instance. Most values live in the inherited
 * dynamicObject of type "wf_hiprocinst", while the process definition key, name, version and
 * deployment id sit in plain fields only. The ExecutionEntity constructor copies a running
 * instance into a new record. getPersistentState adds this class's properties to the map built by
 * the superclass. The end-related setters call gatherAttributeModifyRecord before each write, and
 * callers read and reset those records through getAttributesModifyRecords and
 * clearAttributesModifyRecords. markEnded in the superclass sets the plain duration first and then
 * calls calRealDuration here.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.workCalendar.WorkCalendarUtil;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

/**
 * Adds the process-level properties and the change records on top of the shared end-time, duration
 * and delete-reason handling of the superclass.
 */
public class HistoricProcessInstanceEntityImpl extends HistoricScopeInstanceEntityImpl implements HistoricProcessInstanceEntity {

    
    private static final long serialVersionUID = 1L;
    
 
    /** @see HistoricProcessInstanceEntity#getProcessDefinitionKey() */
    protected String processDefinitionKey;
    
    /** @see HistoricProcessInstanceEntity#getProcessDefinitionName() */
    protected String processDefinitionName;
    
    /** @see HistoricProcessInstanceEntity#getProcessDefinitionVersion() */
    protected Integer processDefinitionVersion;
    
    /** @see HistoricProcessInstanceEntity#getDeploymentId() */
    protected Long deploymentId;
     
    /**
     * Variable rows for this instance; getProcessVariables reads them, and while the field is null
     * it yields an empty map.
     */
    protected List<HistoricVariableInstanceEntity> queryVariables;
    
    public HistoricProcessInstanceEntityImpl() {}
    
    /**
     * Wraps an already loaded dynamic object, so the getters read the stored values as they are.
     */
    public HistoricProcessInstanceEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

    /**
     * Builds a new history record by copying the running instance field by field into the
     * inherited dynamicObject; the four process definition values go into plain fields instead, so
     * they are not written to dynamicObject.
     */
    public HistoricProcessInstanceEntityImpl(ExecutionEntity processInstance) {
        dynamicObject.set("id",processInstance.getId());
        dynamicObject.set("processInstanceId",processInstance.getId());
        dynamicObject.set("businessKey",processInstance.getBusinessKey());
        dynamicObject.set("processDefinitionId",processInstance.getProcessDefinitionId());
        this.processDefinitionKey = processInstance.getProcessDefinitionKey();
        this.processDefinitionName = processInstance.getProcessDefinitionName();
        this.processDefinitionVersion = processInstance.getProcessDefinitionVersion();
        this.deploymentId = processInstance.getDeploymentId();
        dynamicObject.set("startActivityId",processInstance.getActivityId());
        // A top-level instance has no super execution, so superProcessInstanceId stays null for
        // it.
        dynamicObject.set("superProcessInstanceId",(processInstance.getSuperExecution() != null ? processInstance.getSuperExecution().getProcessInstanceId() : null));
        dynamicObject.set("rootProcessInstanceId",processInstance.getRootProcessInstanceId());
        dynamicObject.set("entraBillName",processInstance.getEntraBillName());
        dynamicObject.set("name",processInstance.getName());
        dynamicObject.set("starUserNameFormat", processInstance.getStarUserNameFormat());
		dynamicObject.set("businessId", processInstance.getBusinessId());
		dynamicObject.set("biztraceno", processInstance.getBizTraceNo());
		dynamicObject.set("processtype", processInstance.getProcessType());
        dynamicObject.set("mainOrgId", processInstance.getMainOrgId());
        dynamicObject.set("orgunit", processInstance.getOrgUnit());
        dynamicObject.set("orgviewid", processInstance.getOrgViewId());
        // getStartUserId reads the record being built, so the start user and its looked-up name
        // are only filled in while no start user is stored yet.
        if (getStartUserId() == null) {
            // The display name is found from the user id and then shortened with
            // WfUtils.subILocaleString at a limit of 190, the same limit setStartName uses.
            dynamicObject.set("startName", WfUtils.subILocaleString(WfUtils.findUserName(processInstance.getStartUserId()), 190));
            dynamicObject.set("startUserId", processInstance.getStartUserId());
        }
        dynamicObject.set("billno",processInstance.getBillNo());
        dynamicObject.set("entitynumber",processInstance.getEntityNumber());
        dynamicObject.set("creatorid", processInstance.getCreatorId());
        dynamicObject.set("modifierid", processInstance.getModifierId());
        dynamicObject.set("schemeId",processInstance.getSchemeId());
        // Writes the testing plan id only when one is present; otherwise the property is left
        // untouched.
        if (WfUtils.isNotEmpty(processInstance.getTestingPlanId())) {
            dynamicObject.set("testingPlanId",processInstance.getTestingPlanId());
        }
        // The message system task-type parameter decides what goes into billType: for "bybillname"
        // it is the entity number, for any other value it is the instance's bill type.
        if ("bybillname".equals(MessageSystemParamterUtils.getTaskType())) {
            dynamicObject.set("billType",processInstance.getEntityNumber());
        }else{
            dynamicObject.set("billType",processInstance.getBillType());
        }
        // Writes starUserNameFormat again, this time shortened with a limit of 490, so this value
        // replaces the one written earlier in the constructor.
        dynamicObject.set("starUserNameFormat",WfUtils.subILocaleString(processInstance.getStarUserNameFormat(), 490));
        dynamicObject.set("bizapp",processInstance.getBizApp());
    }

	@Override
	public String getDynObjTypeName() {
		return "wf_hiprocinst";
	}
    
    /**
     * Takes the suspended time away from the elapsed time and never goes below zero. For example,
     * 10000 ms elapsed with 4000 ms suspended gives 6000, while 3000 ms elapsed with 4000 ms
     * suspended gives 0.
     */
    @Override
    public void calRealDuration() {
        ProcessEngineConfigurationImpl processEngineConfigurationImpl = Context.getProcessEngineConfiguration();
        DurationDetailEntityManager durationDetailEntityManager = processEngineConfigurationImpl.getDurationDetailEntityManager();
        // 获得流程被挂起的用时
        Long suspendTime = durationDetailEntityManager.getSuspendDurationForUndoSuspendedByProcInstId(getId());

        long realDurationInMillis = 0l;
		// Both configuration checks must be true. Only then is elapsed time measured with the work
		// calendar, from the create date to the engine clock's current time. Otherwise the plain
		// durationInMillis is used, which markEnded sets just before it calls this method.
		if (WfConfigurationUtil.getIsOpenWorkCalendar() && WfConfigurationUtil.enableWorkCalendar()) {
			Date createDate = getCreateDate();
	        Date endDate = processEngineConfigurationImpl.getClock().getCurrentTime();
	        // 排除工作日历外的流程用时和挂起用时
			Long workCalendarDuration = WorkCalendarUtil.getRealDuration(createDate, endDate);
	        if (workCalendarDuration > suspendTime) {
	        	realDurationInMillis = workCalendarDuration - suspendTime;
	        }
        } else {
        	Long durationInMillis = getDurationInMillis();
        	if (durationInMillis > suspendTime) {
        		realDurationInMillis = durationInMillis - suspendTime;
        	}
        }
		setRealDurationInMillis(realDurationInMillis);
	}
    
    /**
     * Adds this class's properties to the superclass map of end time, durations and delete reason.
     * The start-user format is stored under the key "fstartnameformat". The process definition
     * key, name, version and deployment id are left out because they are not held in
     * dynamicObject.
     */
    @Override
    public Object getPersistentState() {
        @SuppressWarnings("unchecked")
        Map<String, Object> persistentState = (Map<String, Object>) super.getPersistentState();
        persistentState.put("businessKey", getBusinessKey());
        persistentState.put("name", getName());
        persistentState.put("endActivityId", getEndActivityId());
        persistentState.put("superProcessInstanceId", getSuperProcessInstanceId());
        persistentState.put("processDefinitionId", getProcessDefinitionId());
        persistentState.put("subject",getSubject());
        persistentState.put("activityName",getActivityName());
        persistentState.put("entraBillName",getEntraBillName());
        persistentState.put("startActivityId", getStartActivityId());
        persistentState.put("description", getDescription());
        persistentState.put("schemeId",getSchemeId());
        persistentState.put("testingPlanId", getTestingPlanId());
        persistentState.put("businessId", getBusinessId());
		persistentState.put("fstartnameformat", getStarUserNameFormat());
		persistentState.put("biztraceno", getBizTraceNo());
		persistentState.put("processtype", getProcessType());
        persistentState.put("mainOrgId", getMainOrgId());
        persistentState.put("orgviewid", getOrgViewId());
        persistentState.put("rootProcessInstanceId", getRootProcessInstanceId());
        persistentState.put("orgunit", getOrgUnit());
        persistentState.put("bizapp", getBizApp());
        return persistentState;
    }
    
    
    // getters & setters ///////////////////////////////////////////////////////////
    @Override
    @SimplePropertyAttribute(name="endActivityId")
	public String getEndActivityId() {
		return dynamicObject.getString("endActivityId");
	}
    @Override
	public void setEndActivityId(String endActivityId) {
		dynamicObject.set("endActivityId", endActivityId);
	}
	@Override
    @SimplePropertyAttribute(name="businessKey")
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }
    @Override
    public void setBusinessKey(String businessKey) {
    	dynamicObject.set("businessKey", businessKey);
    }
    @Override
    @SimplePropertyAttribute(name="startUserId")
    public final Long getStartUserId() {
    	return normalizeId(dynamicObject.getLong("startUserId"));
    }
    @Override
    public void setStartUserId(Long startUserId) {
    	dynamicObject.set("startUserId", startUserId);
    }
    @Override
    @SimplePropertyAttribute(name="startActivityId")
    public String getStartActivityId() {
        return dynamicObject.getString("startActivityId");
    }
    @Override
    public void setStartActivityId(String startActivityId) {
    	dynamicObject.set("startActivityId", startActivityId);
    }
    @Override
    @SimplePropertyAttribute(name="superProcessInstanceId")
    public Long getSuperProcessInstanceId() {
    	return normalizeId(dynamicObject.getLong("superProcessInstanceId"));
    }
    @Override
    public void setSuperProcessInstanceId(Long superProcessInstanceId) {
    	dynamicObject.set("superProcessInstanceId", superProcessInstanceId);
    }
    @Override
    public void setRootProcessInstanceId(Long rootProcessInstanceId) {
    	dynamicObject.set("rootProcessInstanceId", rootProcessInstanceId);
    }
    @Override
    public Long getRootProcessInstanceId() {
    	// Returns the stored long directly, without the normalizeId step the other id getters
    	// apply.
    	return dynamicObject.getLong("rootProcessInstanceId");
    }
    
    @Override
    @SimplePropertyAttribute(name="billno")
    public String getBillNo() {
        return dynamicObject.getString("billno");
    }
    @Override
    public void setBillNo(String billNo) {
    	dynamicObject.set("billno", billNo);
    }
    @Override
    @SimplePropertyAttribute(name="entitynumber")
    public String getEntitynumber() {
        return dynamicObject.getString("entitynumber");
    }
    @Override
    public void setEntitynumber(String entitynumber) {
    	dynamicObject.set("entitynumber", entitynumber);
    }
    
    @Override
    @SimplePropertyAttribute(name="name")
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }
    @Override
    public void setName(ILocaleString name) {
    	// Shortens the name with subILocaleString at a limit of 490 before it is stored.
    	dynamicObject.set("name", WfUtils.subILocaleString(name, 490));
    }
    
    
 
    @Override
    @SimplePropertyAttribute(name="description")
    public ILocaleString getDescription() {
        return dynamicObject.getLocaleString("description");
    }
    
    @Override
    public void setActivityName(ILocaleString activityName){
    	dynamicObject.set("activityName", activityName);
    }
    @Override
    @SimplePropertyAttribute(name="activityName")
	public ILocaleString getActivityName(){
		return dynamicObject.getLocaleString("activityName");
	}
    @Override
    public void setSubject(ILocaleString subject){
    	// The subject passes through BPMNUtil.subStringSubject first, so the stored value may
    	// differ from the argument.
    	dynamicObject.set("subject", BPMNUtil.subStringSubject(subject));
    }
    @Override
    @SimplePropertyAttribute(name="subject")
	public ILocaleString getSubject() {
		return dynamicObject.getLocaleString("subject");
	}
		
    @Override
	public void setEntraBillName(ILocaleString entraBillName){
		dynamicObject.set("entraBillName", entraBillName);
	}
    @Override
	@SimplePropertyAttribute(name="entraBillName")
	public ILocaleString getEntraBillName(){
		return dynamicObject.getLocaleString("entraBillName");
	}
    @Override
	public void setDescription(ILocaleString description) {
        dynamicObject.set("description",description);
    }
    @Override
    public String getProcessDefinitionKey() {
        return processDefinitionKey;
    }
    @Override
    public void setProcessDefinitionKey(String processDefinitionKey) {
        this.processDefinitionKey = processDefinitionKey;
    }
    @Override
    public String getProcessDefinitionName() {
        return processDefinitionName;
    }
    @Override
    public void setProcessDefinitionName(String processDefinitionName) {
        this.processDefinitionName = processDefinitionName;
    }
    @Override
    public Integer getProcessDefinitionVersion() {
        return processDefinitionVersion;
    }
    @Override
    public void setProcessDefinitionVersion(Integer processDefinitionVersion) {
        this.processDefinitionVersion = processDefinitionVersion;
    }
    @Override
    public Long getDeploymentId() {
        return deploymentId;
    }
    @Override
    public void setDeploymentId(Long deploymentId) {
        this.deploymentId = deploymentId;
    }
    
    @Override
    public Map<String, Object> getProcessVariables() {
        Map<String, Object> variables = new HashMap<>();
        if (queryVariables != null) {
            for (HistoricVariableInstanceEntity variableInstance : queryVariables) {
                if (variableInstance.getId() != null && variableInstance.getTaskId() == null) {
                    variables.put(variableInstance.getName_2(), variableInstance.getValue());
                }
            }
        }
        return variables;
    }
    
    @Override
    public String toString() {
        return "HistoricProcessInstanceEntity[superProcessInstanceId=" + getSuperProcessInstanceId() + "]";
    }

	@Override
	public void setSchemeId(Long schemeId) {
		dynamicObject.set("schemeId", schemeId);
	}
	@Override
	@SimplePropertyAttribute(name="schemeId")
    public Long getSchemeId() {
    	return normalizeId(dynamicObject.getLong("schemeId"));
    }

    @Override
    public void setMainOrgId(Long mainOrgId) {
        this.setOrgUnit(mainOrgId);
    }

    @Override
    @SimplePropertyAttribute(name="mainOrgId")
    public Long getMainOrgId() {
        // Reads "orgunit", not the "mainOrgId" property the constructor also writes.
        return normalizeId(this.getOrgUnit());
    }

    @Override
    @SimplePropertyAttribute(name="orgviewid")
    public String getOrgViewId() {
        return dynamicObject.getString("orgviewid");
    }

    @Override
    public void setOrgViewId(String orgViewId) {
        dynamicObject.set("orgviewid",orgViewId);
    }


	@Override
	@SimplePropertyAttribute(name="startName")
	public ILocaleString getStartName() {
		return dynamicObject.getLocaleString("startName");
	}

	@Override
	public void setStartName(ILocaleString startName) {
		dynamicObject.set("startName",WfUtils.subILocaleString(startName, 190));
	}

	@Override
	public void setTestingPlanId(Long testingPlanId) {
		dynamicObject.set("testingPlanId", testingPlanId);
	}

    @Override
    @SimplePropertyAttribute(name="testingPlanId")
    public Long getTestingPlanId() {
        return normalizeId(dynamicObject.getLong("testingPlanId"));
    }

    @Override
    @SimplePropertyAttribute(name="creatorid") //创建者Id
    public Long getCreatorId() {
        // The stored value can be a referenced DynamicObject or a plain id. For a reference, its
        // "id" is returned; otherwise the raw value is read.
        Object creatorId = dynamicObject.get("creatorid");
        if(creatorId instanceof DynamicObject){
            return normalizeId(((DynamicObject)creatorId).getLong("id"));
        }
        return normalizeId(dynamicObject.getLong("creatorid"));
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorid",creatorId);
    }

    @Override
    @SimplePropertyAttribute(name="modifierid") //修改者Id
    public Long getModifierId() {
        // Same handling as getCreatorId: it resolves either a referenced object's "id" or a plain
        // stored id.
        Object modifierId = dynamicObject.get("modifierid");
        if(modifierId instanceof DynamicObject){
            return normalizeId(((DynamicObject)modifierId).getLong("id"));
        }
        return normalizeId(dynamicObject.getLong("modifierid"));
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierid",modifierId);
    }

	@Override
	@SimplePropertyAttribute(name="endtype")
	public String getEndType() {
		return dynamicObject.getString("endtype");
	}

	@Override
	public void setEndType(String endType) {
        // Records the change before writing, while dynamicObject still holds the previous end
        // type.
        gatherAttributeModifyRecord("endtype", endType);//记录属性修改的历史
		dynamicObject.set("endtype", endType);
	}

	@Override
    @SimplePropertyAttribute(name="biztraceno")
    public String getBizTraceNo() {
        return dynamicObject.getString("biztraceno");
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set("biztraceno",bizTraceNo);
    }

    @Override
    @SimplePropertyAttribute(name="processtype")
    public String getProcessType() {
        return dynamicObject.getString("processtype");
    }

    @Override
    public void setProcessType(String processType) {
        dynamicObject.set("processtype", processType);
    }

    @Override
    @SimplePropertyAttribute(name="billType")
    public String getBillType() {
        return dynamicObject.getString("billType");
    }

    @Override
    public void setBillType(String billType) {
        dynamicObject.set("billType",billType);
    }

    @Override
    public String getBusinessId() {
        return dynamicObject.getString("businessId");
    }

    @Override
    public void setBusinessId(String businessId) {
        dynamicObject.set("businessId",businessId);
    }

    @Override
	@SimplePropertyAttribute(name = "starUserNameFormat")
	public ILocaleString getStarUserNameFormat() {
		return dynamicObject.getLocaleString("starUserNameFormat");
	}

	@Override
	public void setStarUserNameFormat(ILocaleString starUserNameFormat) {
		dynamicObject.set("starUserNameFormat",WfUtils.subILocaleString(starUserNameFormat, 490));
	}

	@Override
	@SimplePropertyAttribute(name = "priorityshow")
	public String getPriorityShow() {
		return dynamicObject.getString("priorityshow");
	}

	@Override
	public void setPriorityShow(String priorityShow) {
		dynamicObject.set("priorityshow", priorityShow);
	}

	/**
	 * 存储工作流实体-属性修改记录
	 * Map[String,ModifyRecord] - Map[PropertyName, ModifyRecord]
	 */
	Map<String,AttributeModifyRecord> attributeModifyRecords = new HashMap<>();
 
	@Override
	public void setEndTime(Date endTime) {
		// Each of the overridden setters from here down records the change under its property key
		// before handing the write to the superclass. These keys match the keys in the superclass
		// getPersistentState.
		gatherAttributeModifyRecord("endTime",endTime);//记录属性修改的历史
		super.setEndTime(endTime);
	}

	@Override
	public void setDurationInMillis(Long durationInMillis) {
        gatherAttributeModifyRecord("durationInMillis", durationInMillis);//记录属性修改的历史
		super.setDurationInMillis(durationInMillis);
	}

    @Override
    public void setRealDurationInMillis(Long realDurationInMillis) {
        // This setter is reached from calRealDuration, so ending an instance through markEnded
        // records end time, duration, real duration and delete reason.
        gatherAttributeModifyRecord("realdurationinmillis", realDurationInMillis);//记录属性修改的历史
        super.setRealDurationInMillis(realDurationInMillis);
    }

	@Override
	public void setDeleteReason(String deleteReason) {
		gatherAttributeModifyRecord("deleteReason",deleteReason);//记录属性修改的历史
		super.setDeleteReason(deleteReason);
	}

	/**
	 * 获取属性修改记录
	 * @return 属性修改记录
	 */
	@Override
	public Map<String, AttributeModifyRecord> getAttributesModifyRecords() {
		// Returns the map itself rather than a copy, so changes made by a caller show up here.
		return attributeModifyRecords;
	}

	/**
	 * 清除属性修改记录
	 */
	@Override
	public void clearAttributesModifyRecords() {
		// Swaps in a new map instead of emptying the old one, so a map taken earlier from
		// getAttributesModifyRecords keeps its records.
		attributeModifyRecords = new HashMap<>();
	}

	private void gatherAttributeModifyRecord(String attribute, Object newValue) {
		// Forwards to the inherited overload with this record's dynamicObject.
		gatherAttributeModifyRecord(dynamicObject, attribute, newValue);
	}

	@Override
	@SimplePropertyAttribute(name = "orgunit")
	public Long getOrgUnit() {
		// Resolves either a referenced org object's "id" or a plain stored id. Unlike
		// getCreatorId, the value is not passed through normalizeId here; getMainOrgId applies it
		// instead.
		Object orgUnit = dynamicObject.get("orgunit");
		if (orgUnit instanceof DynamicObject) {
			return ((DynamicObject) orgUnit).getLong("id");
		} else {
			return dynamicObject.getLong("orgunit");
		}
	}

	@Override
	public void setOrgUnit(Long orgunit) {
		dynamicObject.set("orgunit", orgunit);
	}

	@Override
	@SimplePropertyAttribute(name="bizapp")
	public String getBizApp() {
		// Returns the referenced application's "id" as a string when a DynamicObject is stored,
		// and otherwise the stored string itself.
		Object bizApp = dynamicObject.get("bizapp");
		if (bizApp instanceof DynamicObject) {
			return ((DynamicObject) bizApp).getString("id");
		} else {
			return dynamicObject.getString("bizapp");
		}
	}

	@Override
	public void setBizApp(String bizApp) {
		dynamicObject.set("bizapp", bizApp);
	}

}
