package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bec.api.IEventService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.impl.calculator.ParticipantRangeUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.engine.runtime.GetNextUseableUserTaskNodeUtil;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.util.AssignPersonFormUtil;

/**
 * Workflow service facade. Most methods hand off to the task, runtime or management service,
 * adding argument checks, default variables and validation along the way.
 */
public class WorkflowServiceImpl implements WorkflowService , IEventService{

	private final Log logger = LogFactory.getLog(getClass());
	
    /**
     * The first user task of the definition supplies nodeId. Ids that are empty are left out of
     * the variables rather than set to null.
     */
    public ListShowParameter getAllowPersonListShowParameter(
            Long processDefinitionId, Long processInstId, DynamicObject dataEntity, CloseCallBack closeCallBack) {
        UserTask userTask = getFirstUserTask(processDefinitionId);
        Map<String, String> variables = new HashMap<String, String>();
        if(WfUtils.isNotEmpty(processDefinitionId))
            variables.put("procdefid", processDefinitionId.toString());
        if(WfUtils.isNotEmpty(processInstId))
            variables.put("procinstid", processInstId.toString());
        if(userTask != null)
            variables.put("nodeId", userTask.getId());
        return this.getAllowPersonListShowParameter(variables, dataEntity, closeCallBack);
    }
    
    private UserTask getFirstUserTask(Long processDefinitionId) {
        // The model is looked up by definition id alone, with no instance id.
        BpmnModel bpmnModel = getRepositoryService().getBpmnModel(processDefinitionId, null);
        return BpmnModelUtil.getFirstUserTask(bpmnModel.getMainProcess());
    } 
	
	
    /**
     * If the bill already has a task for its business key, the next node is worked out from that
     * task. Otherwise it is worked out as for a first start.
     */
    public List<Map<String, Object>> getNextUserTaskNodeByModel(DynamicObject dataEntity, String operation, String entityNumber){
        String businessKey = GetNextUseableUserTaskNodeUtil.getBusinessKeyFromBillModel(dataEntity);
        if(WfUtils.isNotEmpty(businessKey)) {
            QFilter[] filters = { new QFilter("businessKey", "=", businessKey)};
            List<TaskEntity> taskEntities = getTaskService().findTasksByFilter(filters);
            if(WfUtils.isNotEmptyForCollection(taskEntities)) {
                // When several tasks share the business key, only the first returned is used.
                TaskEntity taskEntity = taskEntities.get(0);
                Map<String, Object> variables = new HashMap<String, Object>();
                VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
                UserTask userTask = ParticipantRangeUtil.getFlowElement(taskEntity.getProcessDefinitionId(), taskEntity.getProcessInstanceId(), 
                        taskEntity.getTaskDefinitionKey(), variableScope);
                return getTaskService().getNextUserTaskNode(userTask, taskEntity, variables);
            }
        }
        return getNextUseableNodeInfoForFirstStart(dataEntity, operation, entityNumber, businessKey);
    }
    
    /**
     * Returns an empty list when no process definition matches or no next node is found. Only the
     * first next node is used.
     */
    private List<Map<String, Object>> getNextUseableNodeInfoForFirstStart(DynamicObject dataEntity, 
            String operation, String entityNumber, String businessKey) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
        Map<String, Object> processDefMap = getRuntimeService().
                findFinalLatestProcessDefinitionByEntityType(dataEntity, businessKey, operation, entityNumber);
        if(WfUtils.isNotEmptyForMap(processDefMap)) {
            Object processDefIdObj = processDefMap.get("id");
            if(WfUtils.isNotEmptyString(processDefIdObj)) {
                Long processDefinitionId = Long.parseLong(processDefIdObj.toString());
                UserTask userTask = getFirstUserTask(processDefinitionId);
                List<Map<String, Object>> nextNodes = GetNextUseableUserTaskNodeUtil.getNextUseableUserTaskNode(
                        processDefinitionId, userTask.getId(), dataEntity);
                if(WfUtils.isNotEmptyForCollection(nextNodes)) {
                    Map<String, Object> node = nextNodes.get(0);
                    FlowNode flowNode = (FlowNode) node.get("nextNode");
                    UserTask nextNodeTask = ParticipantRangeUtil.getFlowElement(processDefinitionId, null, 
                            flowNode.getId(), variableScope);
                    // Participants are resolved against the bill data through the variable scope,
                    // then their id and name are read from bos_user.
                    List<Object> userIds = ParticipantRangeUtil.getTaskDefinitionKeyPersons(nextNodeTask, businessKey, variableScope);
                    ORM orm = ORM.create();
                    QFilter[] qFilters = { new QFilter("id", "in", userIds)};
                    DynamicObjectCollection users = orm.query("bos_user", "id,name", qFilters);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("nextNode", nextNodeTask);
                    // For an SSCApprove node the user list is left out of the result.
                    if(!"SSCApprove".equals(nextNodeTask.getType()))
                        map.put("users", users);
                    list.add(map);
                }
            }
        }
        return list;
    }

	
    public void setProcessInstanceVariable(Long procInstId, String variableName, Object value) {
		// Only the instance id and variable name are logged, never the value.
		logger.debug(String.format("setProcessInstanceVariable: procInstId: %s, variableName: %s", procInstId, variableName));
        getRuntimeService().setProcessInstanceVariable(procInstId, variableName, value);
    }
	
    public void setDynPanticipant(Long taskId, List<Map<String,String>> list){
		this.assertInServiceAndLog("getExecutionByTaskId", taskId, list);
        getTaskService().setDynParticipantVari(taskId, list);
    }

	
	public Map<String, Integer> getTaskCounts(String userId) {	
		return getTaskService().getTaskCountForProcessAssistant(userId);
	}


	public List<Map<String, Object>> getApplyedProcessAssistant(Long userId, Integer start, Integer limit, 
			String starterOrSubjectFilter, String timeFilter) {	
		return getTaskService().getApplyedTaskForProcessAssistant(userId, start, limit, starterOrSubjectFilter, timeFilter, null,null,null,null);
	}

	/**
	 * paramFilter must be non-null. entityName defaults to "" when absent.
	 */
	public List<Map<String, Object>> getApplyedProcessAssistantDatas(Long userId, Integer start, Integer limit, 
			String starterOrSubjectFilter, String timeFilter, Map<String, Object> paramFilter) {
		 
		String entityName = "";
		if(WfUtils.isNotEmptyString(paramFilter.get("entityName"))){
			entityName = (String) paramFilter.get("entityName");	
		}
		String beginDate = null;
		String endDate = null;
		// The begin and end dates are read only for the "timecustom" filter. For any other filter
		// they stay null.
		if("timecustom".equals(timeFilter)){
	        beginDate = (String) paramFilter.get("beginDate");
	        endDate = (String) paramFilter.get("endDate");
		}
		// The archive route is injected before querying so the lookup follows that route.
		if(paramFilter.containsKey("archiveRouteKey"))
		   ArchiveService.create().injectArchiveRouteInfo((String)paramFilter.get("archiveRouteKey"));
		// A double negative: this branch runs when the new SQL query is enabled, and passes
		// filters through ProcessDataEntityQueryParams.
		if(!WfConfigurationUtil.isNotQueryByNewSql()) {
		    Map<String, String> sqlFilterMap = new HashMap<>();
		    sqlFilterMap.put("starterOrSubjectFilter", starterOrSubjectFilter);
		    sqlFilterMap.put("timeFilter", timeFilter);
		    sqlFilterMap.put("beginDate", beginDate);
		    sqlFilterMap.put("endDate", endDate);
		    sqlFilterMap.put("entityName", entityName);
		    ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(
                    userId, start, limit, "applyed", "").setSqlFilterMap(sqlFilterMap);
		    return getTaskService().getProcessAssistantData(processDataEntityQueryParams);
		}
        return getTaskService().getApplyedTaskForProcessAssistant(userId, start, limit, starterOrSubjectFilter, timeFilter,null,beginDate,endDate,entityName);			
	}

	/**
	 * Same flow as getApplyedProcessAssistantDatas, but the new-SQL filter keys here are "subject"
	 * and "entrabillname", and the result is a DynamicObjectCollection.
	 */
	@Override
	public DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, 
			Integer start, Integer limit,String starterOrSubjectFilter, 
			String timeFilter,Map<String, Object> paramFilter) {
		String entityName = "";
		if(WfUtils.isNotEmptyString(paramFilter.get("entityName"))){
			entityName = (String) paramFilter.get("entityName");	
		}
		String beginDate = null;
		String endDate = null;
		if("timecustom".equals(timeFilter)){
		    beginDate = (String) paramFilter.get("beginDate");
	        endDate = (String) paramFilter.get("endDate");
		}
		if(paramFilter.containsKey("archiveRouteKey"))
			   ArchiveService.create().injectArchiveRouteInfo((String)paramFilter.get("archiveRouteKey"));
        if(!WfConfigurationUtil.isNotQueryByNewSql()) {
            Map<String, String> sqlFilterMap = new HashMap<>();
            sqlFilterMap.put("subject", starterOrSubjectFilter);
            sqlFilterMap.put("entrabillname",entityName);
            sqlFilterMap.put("timeFilter", timeFilter);
            sqlFilterMap.put("beginDate", beginDate);
            sqlFilterMap.put("endDate", endDate);
            ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams(
                userId, start, limit, "applyed", "").setSqlFilterMap(sqlFilterMap);
            return getTaskService().getProcessDataForApi(processDataEntityQueryParams);
        }
        return getTaskService()
                .getApplyedProcessAssistantCollection(userId, start, limit, starterOrSubjectFilter,
                        timeFilter, null, beginDate, endDate, entityName);
	}
	
	public List<Map<String, Object>> getTaskEntityName(Long uid, String type){
		
		return getTaskService().processAssisantGetEntityNumbers(uid, type);
	}
	
	/**
	 * Defaults the terminal to "api" and wraps the plain-text opinion in a LocaleString.
	 */
	public String batchAgreeTask(String taskIds, String opinion) {
		
		return batchAgreeTask(taskIds, opinion, "api");
	}
	
	public String batchAgreeTask(String taskIds, String opinion, String terminalWay) {
		
		// The terminal way travels to the batch completion as the "terminal" variable.
		Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("terminal", terminalWay);
        return getTaskService().updateBillAndCompleteForBatch(taskIds, new LocaleString(opinion), variables);
	}

	/**
	 * taskIds is a comma-separated id list. A blank or non-numeric entry, such as "1,,2", makes
	 * Long.valueOf throw. Duplicate ids collapse into the set.
	 */
	public String batchAgreeTaskWithUserId(String taskIds, ILocaleString opinion, Long userId) {
		String[] str = taskIds.split(",");
		Set<Long> taskIdz = new HashSet<>(str.length);
		for(String id : str){
			taskIdz.add(Long.valueOf(id));
		}
		// This check fails only when none of the ids match a task. If some ids match, it passes
		// and the participant check comes next.
		List<TaskEntity> taskEntities = getTaskService().findTasksByFilter(new QFilter[] {new QFilter("id", "in", taskIdz)});
		if (CollectionUtil.isEmpty(taskEntities)) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("success", false);
			map.put("message", ResManager.loadKDString("任务不存在，可能已被处理。", "workflowserviceimpl_158",
					"bos-wf-engine", new Object[0]));
			return SerializationUtils.toJsonString(map);
		}
		// The participant check can be turned off by configuration. When it is on, userId must be
		// a participant of every task. Failures return JSON with success false instead of
		// throwing.
		if (!WfConfigurationUtil.disableServiceApiPer()
				&& !WfPermUtils.isTaskParticipantByType(new ArrayList<>(taskIdz), userId, "participant")) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("success", false);
			map.put("message", ResManager.loadKDString("userId不是所有任务的参与人，不能批量处理任务。", "workflowserviceimpl_58",
					"bos-wf-engine", new Object[0]));
			return SerializationUtils.toJsonString(map);
		}
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("terminal", "api");
		variables.put("userId", userId);
		// The original taskIds string is passed on, not the de-duplicated set.
		return getTaskService().updateBillAndCompleteForBatch(taskIds, opinion, variables);
	}

	public String batchAgreeTask(String taskIds, ILocaleString opinion){
		
		return batchAgreeTask(taskIds, opinion, "api");
	}
	
	public String batchAgreeTask(String taskIds, ILocaleString opinion, String terminalWay){
		
		Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("terminal", terminalWay);
        return getTaskService().updateBillAndCompleteForBatch(taskIds, opinion, variables);
	}

	@Override
	public String addSign(Long taskId, AddSignInfo addSignInfo) {

		/**
		 * 参数校验。参数：任务id，加签信息
		 */
		ManagementService workflowService = ServiceFactory.getService(WorkflowService.class).getManagementService();
		// Only the two HTTP API sign types are validated here. A null addSignInfo or any other
		// type goes straight to addSign.
		if(addSignInfo != null && ("http_api_addsignbefore".equals(addSignInfo.getAddSignType()) || "http_api_addsignafter".equals(addSignInfo.getAddSignType()))){
			// 去掉 "http_api_" 前缀
			addSignInfo.setAddSignType(addSignInfo.getAddSignType().substring(9));
			String validate = workflowService.validateApi(taskId,"addsign",addSignInfo);
			if(validate != null){
				// validateApi returns an error code or null, and the code is turned into a
				// KDException with its enum description.
				throw new KDException(new ErrorCode(validate, EngineAPIExceptionEnum.getDescByCode(validate)));
			}
		}
		
		return getTaskService().addSign(taskId, addSignInfo);
	}

	public String addSignByAdmin(Long procInstId, String activityId, AddSignInfo addSignInfo) {
		return getTaskService().addSignByAdmin(procInstId, activityId, addSignInfo);
	}

	public String addSignClear(Long taskId, String type){
		return getTaskService().addSignClear(taskId,type);
	}
	
    public String addSignClearByAdmin(Long procinstId,String activityId) {
        return getTaskService().addSignClearByAdmin(procinstId,activityId);
    }
	
	/**
	 * Throws a KDException when validateApi reports an error for the instance.
	 */
	@Override
	public IPreComputorRecord getPreComputorRecord(Long procInstId) {

		/**
		 * 参数校验。参数：流程实例id
		 */
		ManagementService workflowService = ServiceFactory.getService(WorkflowService.class).getManagementService();
		String validate = workflowService.validateApi(procInstId,"preComputor");
		if(validate != null){
			throw new KDException(new ErrorCode(validate, EngineAPIExceptionEnum.getDescByCode(validate)));
		}
		return getTaskService().getPreComputorRecord(procInstId);
	}

    /**
     * Returns the pre-computed route minus nodes that are active now. Returns null for an empty
     * id.
     */
    public IPreComputorRecord getPreComputorRecordWithOutCurrentNodes(Long procInstId) {
        if (WfUtils.isEmpty(procInstId)) {
            return null;
        }
        IPreComputorRecord result = getPreComputorRecord(procInstId);
        Set<String> currentNodes = getRuntimeService().findCurrentNodesByProcInstId(procInstId);
        if (result != null && WfUtils.isNotEmptyForCollection(result.getPcrData())) {
            List<IPreComputorRecordItem> pcrData = result.getPcrData();
            Iterator<IPreComputorRecordItem> iterator = pcrData.iterator();
            while (iterator.hasNext()) {
                IPreComputorRecordItem item = iterator.next();
                if (currentNodes.contains(item.getNodeId())) {
                    // Items are removed from the record's own list, so the returned record is
                    // changed in place.
                    iterator.remove();
                }
            }
        }
        return result;
    }

	/**
	 * A no-op when any argument is empty.
	 */
	public void updateBpmnModelPropertys(Long procInstId, String actId, Map<String, Map<String, Object>> params) {
        if(WfUtils.isEmpty(procInstId) 
                || WfUtils.isEmpty(actId) 
                        || WfUtils.isEmptyForMap(params))
            return;
		getRuntimeService().updateBpmnModelPropertys(procInstId,actId, params);
	}

	public void createProcessAndStart(String businessKey, String operation, String entityNumber,
			Map<String, Object> variables, WFProcess wfProcess) {

        // variables must be non-null and writable, because it is read and then filled in place. A
        // procdefid that is not a String makes this cast throw.
        String prodefId = (String)variables.get("procdefid");
        // Falls back to a fixed process definition id when the caller supplies none.
        if(WfUtils.isEmpty(prodefId))
            prodefId = "886006942529487872";
        variables.put("procdefid", prodefId);
        variables.put("dynType", "freeflow");
        variables.put("entityNumber", entityNumber);
        variables.put("freeflowmodelstr", SerializationUtils.toJsonString(wfProcess));
        // The process starts in its own new transaction. close runs on every path.
        TXHandle tx = TX.requiresNew();
        try {
            tryTriggerProcess(businessKey, operation, entityNumber, variables);
        }catch(WFEngineException e) {
            // A licence-verification engine error is rethrown as a business exception so it
            // reaches the caller.
            if(e.getErrorCode() != null 
                    && WFErrorCode.licenseVerifyException().getCode().equalsIgnoreCase(e.getErrorCode().getCode())) {
                throw new KDBizException(e.getMessage());
            }
        }catch(Exception e) {
            // Non-engine exceptions mark the new transaction for rollback before being rethrown.
            tx.markRollback();
            throw e;
        }finally {
            tx.close();
        }
    
	}

	public void abandonProInstance(long proInstanceId) {
		// The abandon cause is always the fixed multi-language abandon name.
		ILocaleString cause = WFMultiLangConstants.getAbandonName();
		
		getManagementService().abandonProcessInstance(proInstanceId,cause);
		
	}

	@Override
    public void addExistTaskToFold(Long userId, Long folderId, boolean async){
		getTaskService().executeFodler( userId, folderId, false);
	}

	public void addJointAuditParticipants(String businesskey, String nodeId, List<Long> userIds, 
	        Map<String, String> variables){
        this.assertInServiceAndLog("addJointAuditParticipants", businesskey, nodeId, 
                WfUtils.listToString(userIds, ","));
        getTaskService().addJointAuditParticipants(businesskey, nodeId, userIds, variables);
    }
	
	public void removeJointAuditParticipants(String businesskey, String nodeId, 
            List<Long> userIds){
        this.assertInServiceAndLog("removeJointAuditParticipants", businesskey, nodeId, 
                WfUtils.listToString(userIds, ","));
        getTaskService().removeJointAuditParticipants(businesskey, nodeId, userIds);
    }
	
	/**
	 * variables values are strings. procdefid, procinstid and schemeid must parse as longs, or
	 * this throws NumberFormatException.
	 */
	public ListShowParameter getMobAllowPersonList(Map<String, String> variables, DynamicObject dataEntity,
			CloseCallBack closeCallBack) {

		Long processDefinitionId = null;
		if (variables.get("procdefid") != null) {
			processDefinitionId = Long.parseLong(variables.get("procdefid"));
		}
		Long processInstId = null;
		if (variables.get("procinstid") != null) {
			processInstId = Long.parseLong(variables.get("procinstid"));
		}
		ListShowParameter formFormShow = null;
		VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
		String nextNodeId = null;
		if (variables.get("nextNodeId") != null) {
			nextNodeId = variables.get("nextNodeId");
		}
		String nextNodeName = null;
		if (variables.get("nextnodename") != null) {
			nextNodeName = variables.get("nextnodename");
		}
		List<Object> selectedPersonValues = new ArrayList<Object>();
		// nextNodes is a JSON list of maps. Every "assignee" list is merged into a single set of
		// preselected people.
		if (variables.get("nextNodes") != null) {
			String nextNodes = variables.get("nextNodes");
			if (WfUtils.isNotEmpty(nextNodes)) {

				List<Map<String, Object>> selectValues = (List<Map<String, Object>>) SerializationUtils
						.fromJsonString(nextNodes, List.class);
				for (Map<String, Object> selectValue : selectValues) {
					if (selectValue.get("assignee") != null) {
						List<Long> assignList = (List<Long>) selectValue.get("assignee");
						selectedPersonValues.addAll(assignList);
					}
				}
			}
		}
		// dataEntity is dereferenced here, so it must be non-null. A null primary key gives an
		// empty business key.
		Object pkValue = dataEntity.getPkValue();
		String businesskey = "";
		if (pkValue != null)
			businesskey = String.valueOf(pkValue);

		formFormShow = ParticipantRangeUtil.getListShowParameter(processDefinitionId, nextNodeId, businesskey,
				closeCallBack, Boolean.TRUE, nextNodeName, selectedPersonValues, variableScope, processInstId);
		// Custom parameters are added only when a list parameter was built, and formnum only when
		// the entity type is known.
		if (null != formFormShow) {
			formFormShow.setCustomParam("billentity", dataEntity);
			if (variables.get("schemeid") != null) {
				formFormShow.setCustomParam("schemeid", Long.valueOf(variables.get("schemeid")));
			}
			if (dataEntity != null && dataEntity.getDataEntityType() != null) {
				String formNum = dataEntity.getDataEntityType().getName();
				formFormShow.setCustomParam("formnum", formNum);
			}
			formFormShow.setCustomParam("nodetype", "UserTask");
		}

		return formFormShow;
	}

    public ListShowParameter getAllowPersonListShowParameter(Map<String, String> variables, DynamicObject dataEntity,
            CloseCallBack closeCallBack) {
        return AssignPersonFormUtil.getAllowPersonListShowParameter(variables, dataEntity, closeCallBack);
    }
}
