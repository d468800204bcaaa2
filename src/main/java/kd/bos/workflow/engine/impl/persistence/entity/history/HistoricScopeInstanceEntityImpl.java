/*
 * Holds the end-of-life values shared by history records: end time, duration, real duration and
 * delete reason, all kept in the inherited dynamicObject. markEnded fills them in a fixed order
 * and leaves the real duration to the subclass through calRealDuration. getPersistentState returns
 * those four values in a new map each time, and subclasses extend that map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public abstract class HistoricScopeInstanceEntityImpl extends AbstractEntity implements HistoricScopeInstanceEntity, Serializable {

	private static final long serialVersionUID = 1L;
   
    public HistoricScopeInstanceEntityImpl() { 
    }
    
    public HistoricScopeInstanceEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
    public void markEnded(String deleteReason) {
    	String afterDeleteReason = deleteReason;
    	String beforeReason = dynamicObject.getString("deleteReason");
    	if(WfUtils.isNotEmpty(beforeReason) && "terminate by withdraw".equals(beforeReason)){
    		afterDeleteReason = beforeReason + "/"+ deleteReason;
    	}
        setDeleteReason(afterDeleteReason);
        ProcessEngineConfigurationImpl processEngineConfigurationImpl = Context.getProcessEngineConfiguration();
        setEndTime(processEngineConfigurationImpl.getClock().getCurrentTime());  
        long endTime = getEndTime().getTime();
        long startTime = getCreateDate().getTime();
        
        long durationInMillis = 0l;
        if (endTime > startTime) {
        	durationInMillis = endTime - startTime;
        }
        setDurationInMillis(durationInMillis);
        calRealDuration();
    }
	
	/**
	 * Must call setRealDurationInMillis; markEnded calls it last, after end time and duration are
	 * stored.
	 */
	public abstract void calRealDuration();
    
    @Override
    public Object getPersistentState() {
        // A new map is built on each call, so a subclass can add entries without affecting other
        // calls.
        Map<String, Object> persistentState = new HashMap<String, Object>();
        persistentState.put("endTime", getEndTime());
        persistentState.put("durationInMillis", getDurationInMillis());
        persistentState.put("realdurationinmillis", getRealDurationInMillis());
        persistentState.put("deleteReason", getDeleteReason());
        return persistentState;
    }
    
    // getters and setters //////////////////////////////////////////////////////////
    
    @Override
    @SimplePropertyAttribute(name="processInstanceId")
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processInstanceId"));
    } 
    @Override
    public void setProcessInstanceId(Long processInstanceId) {
    	dynamicObject.set("processInstanceId", processInstanceId);
    }
    @Override
    @SimplePropertyAttribute(name="processDefinitionId")
    public Long getProcessDefinitionId() {
    	return normalizeId(dynamicObject.getLong("processDefinitionId"));
    }
    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
    	dynamicObject.set("processDefinitionId", processDefinitionId);
    }
    @Override
    @SimplePropertyAttribute(name="endTime")
	public Date getEndTime() {
		return dynamicObject.getDate("endTime");
	}
    @Override
	public void setEndTime(Date endTime) {
		dynamicObject.set("endTime", endTime);
	}
	
	@Override
    @SimplePropertyAttribute(name="durationInMillis")
	public Long getDurationInMillis() {
		return dynamicObject.getLong("durationInMillis");
	}
	@Override
	public void setDurationInMillis(Long durationInMillis) {
		dynamicObject.set("durationInMillis", durationInMillis);
	}
	
    @Override
    @SimplePropertyAttribute(name="realdurationinmillis")
    public Long getRealDurationInMillis() {
        return dynamicObject.getLong("realdurationinmillis");
    }
    @Override
    public void setRealDurationInMillis(Long realDurationInMillis) {
        dynamicObject.set("realdurationinmillis", realDurationInMillis);
    }
	
	@Override
    @SimplePropertyAttribute(name="deleteReason")
    public String getDeleteReason() {
        return dynamicObject.getString("deleteReason");
    }
	@Override
	public void setDeleteReason(String deleteReason) {
		dynamicObject.set("deleteReason", deleteReason);
	}
	 
}
