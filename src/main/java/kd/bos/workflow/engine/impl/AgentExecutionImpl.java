/*
 * Builds a serializable snapshot of a running workflow execution for plugins and callers outside
 * the engine. Either constructor reads ids, keys, event and plugin data from a DelegateExecution
 * once, wraps the current node and task in their own Impl objects, and keeps a private variables
 * map. The execution itself is not stored, so later reads come from these fields only. setVariable
 * is the one write path: it updates the local map and, when a microservice variables id is among
 * the variables, also merges the value into the cached map under that id.
 */
package kd.bos.workflow.engine.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariablesUtil;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 抽取并封装共同的执行DO，以保证数据量最小，满足对外展示
 *
 * @see kd.bos.workflow.api.AgentExecution
 */
public class AgentExecutionImpl implements AgentExecution, Serializable { 
    private static final long serialVersionUID = 3684116039131540869L;
   
    private Long id;
    private String businessKey;
    private String entityNumber;
    private Long currentTaskId;
    private AgentTaskImpl currentTask;// 当前节点的运行时任务实例
    private Long processDefinitionId;
    private Long processInstanceId;
    private WorkflowElementImpl currentFlowElement; // 当前节点
    /**
     * Starts as an empty map so that getVariable and setVariable still work when a constructor
     * returned early on a null execution; otherwise it is replaced by the result of
     * VariablesUtil.initVaribles.
     */
    private Map<String, Object> variables = new HashMap<>();
    private Long startUserId;
    private String eventName;
    private String currentWfPlugin;
    private Long currentActInstId;
    private String activityId;
    /**
     * Bill data chosen by setTransientBill: the execution's transient bill, or the entity's own
     * DynamicObject as a fallback.
     */
    private DynamicObject transientBill;
	/**
	 * Plugin parameters as returned by WfUtils.shallowCopyMap; getCurrentWFPluginParams hands out
	 * this same map object.
	 */
	private Map<String, Object> wfPluginParams;
  
    /**
     * Snapshot taken from the execution alone: the node element is built from the execution, and
     * the task wrapper is filled from execution.getCurrentTask().
     */
    public AgentExecutionImpl(DelegateExecution execution) {
        // A null execution leaves every field null except variables, so getCurrentTask returns
        // null and getCurrentApprover returns an empty list.
        if (execution == null) {
            return;
        }
        this.id = execution.getId();
        this.businessKey = execution.getBusinessKey();
        this.entityNumber = execution.getEntityNumber();
        this.currentTaskId = execution.getCurrentTaskId();
        this.processDefinitionId = execution.getProcessDefinitionId();
        this.processInstanceId = execution.getProcessInstanceId();
		this.currentFlowElement = new WorkflowElementImpl(execution);
        this.variables = VariablesUtil.initVaribles(execution.getVariables());
        this.startUserId = execution.getStartUserId();
        this.eventName = execution.getEventName();
        this.currentWfPlugin = execution.getCurrentWFPlugin();
        this.currentActInstId = execution.getCurrentActInstId();
        this.activityId = execution.getCurrentActivityId();
        
        currentTask = new AgentTaskImpl();
        currentTask.initTask(execution.getCurrentTask());
        
        setTransientBill(execution);
        wfPluginParams = WfUtils.shallowCopyMap(execution.getCurrentWFPluginParams());
    }
    
    /**
     * Same snapshot as the one-argument constructor, but the task wrapper is filled from the given
     * agentTask instead of the execution's current task, and the node element also receives the
     * process definition id.
     */
    public AgentExecutionImpl(DelegateExecution execution,TaskEntity agentTask) {
    	 if (execution == null) {
             return;
         }
         this.id = execution.getId();
         this.businessKey = execution.getBusinessKey();
         this.entityNumber = execution.getEntityNumber();
         this.currentTaskId = execution.getCurrentTaskId();
         this.processDefinitionId = execution.getProcessDefinitionId();
         this.processInstanceId = execution.getProcessInstanceId();
		 this.currentFlowElement = new WorkflowElementImpl(execution, execution.getProcessDefinitionId());
         this.variables = VariablesUtil.initVaribles(execution.getVariables());
         this.startUserId = execution.getStartUserId();
         this.eventName = execution.getEventName();
         this.currentWfPlugin = execution.getCurrentWFPlugin();
         this.currentActInstId = execution.getCurrentActInstId();
         this.activityId = execution.getCurrentActivityId();
         
         currentTask = new AgentTaskImpl();
         currentTask.initTask(agentTask);
         
         setTransientBill(execution);
         wfPluginParams = WfUtils.shallowCopyMap(execution.getCurrentWFPluginParams());
    }

    /**
     * Prefers the bill carried by the execution; only when that is null and the execution is an
     * AbstractEntity does it fall back to the entity's DynamicObject, otherwise the field stays
     * null.
     */
    private void setTransientBill(DelegateExecution execution) {
        transientBill = execution.getTransientBill();
        
        if(transientBill == null && execution instanceof AbstractEntity) {
        	transientBill = ((AbstractEntity) execution).getDynamicObject();
        }
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public String getBusinessKey() {
		return this.businessKey;
	}

	@Override
	public String getEntityNumber() {
		return this.entityNumber;
	}

	@Override
	public Long getCurrentTaskId() {
		return currentTaskId;
	}

	@Override
	public AgentTask getCurrentTask() {
		return currentTask;
	}

	@Override
	public Long getProcessDefinitionId() {
		return processDefinitionId;
	}

	@Override
	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	@Override
	public WorkflowElement getCurrentFlowElement() {
		return currentFlowElement;
	}  

	@Override
	public Object getVariable(String variableName) {
		return variables.get(variableName);
	}
	
	/**
	 * 获取单据的审批结果，审批通过、审批不通过、撤回等等
	 */
    public Object getCurrentTaskResult(WFTaskResultEnum result) {
        // The lookup key is the enum constant's name(), so only a variable stored under exactly
        // that constant name is found; otherwise the result is null.
        return variables.get(result.name());
    }
	 
	public List<Long> getCurrentApprover(){
        // Participants are copied into a new ArrayList, so callers may change the returned list
        // without touching the task's own collection; with no task or no participants the list is
        // empty.
        List<Long> approverIds =  new ArrayList<>();
        //当前任务的参与人
         if(currentTask != null && currentTask.getParticipants() != null) {
        	 approverIds =  new ArrayList<Long>(currentTask.getParticipants());
         } 
        return approverIds;
    }
    
    @Override
	public Long getStartUserId() {
		return startUserId;
	}
	
	@Override
	public String getEventName() {
		return eventName;
	}
	
	public String getCurrentWFPlugin(){
		return currentWfPlugin;
	}
	
	public Long getCurrentActInstId() {
		return currentActInstId;
	}
	
	public String getActivityId() {
		return activityId;
	}

	public void setVariable(String variableName, Object value) {
		// The local map is updated first, so setting microservice_variablesid itself makes the new
		// value the cache key read just below.
		variables.put(variableName, value);
		//微服务
		Long variablesKey = (Long) getVariable("microservice_variablesid");
		setMicroVariable(variablesKey, variableName, value);
	}

	@Override
	public DynamicObject getTransientBill() {
		return transientBill;
	}
	
	public Map<String, Object> getCurrentWFPluginParams() {
		return wfPluginParams;
	}
    
	/**
	 * 设置微服务变量，覆盖同名变量
	 */
	private void setMicroVariable(Long variablesKey, String varName, Object varValue) {

		// Without a variables id only the local map changes and nothing is written to the cache.
		if (variablesKey == null) {
			return;
		}

		Map<String, Object> orginMap = WfCacheHelper.getMicroOperateVariable(variablesKey);

		// An id with no cached map yet starts from an empty map, so the first write creates the
		// cache entry.
		if (orginMap == null) {
			orginMap = new HashMap<String,Object>(16);
		}
		
		orginMap.put(varName, varValue);
		// The whole map is written back as one JSON string, replacing the earlier cached value for
		// this id, so same-name variables are overwritten.
		WfCacheHelper.putMicroOperateVariable(variablesKey, SerializationUtils.toJsonString(orginMap));
	}
}
