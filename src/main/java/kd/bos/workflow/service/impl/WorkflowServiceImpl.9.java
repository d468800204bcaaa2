package kd.bos.workflow.service.impl;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bec.api.IEventService;
import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfig;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.util.AssignPersonFormUtil;

public class WorkflowServiceImpl implements WorkflowService, IEventService {

    /**
     * Only a device category equal to "mob", ignoring case, gets the mobile form; any other value,
     * including null, gets the list form. The close callback is used only on the list path.
     */
    public FormShowParameter getAllowPersonParameter(Map<String, String> variables, DynamicObject bizObject, CloseCallBack closeCallBack, String devicecategory) {
		if ("mob".equalsIgnoreCase(devicecategory)) {
			return AssignPersonFormUtil.getMobAssignPersonShowParameter(variables, bizObject);
		}
		return getAllowPersonListShowParameter(variables, bizObject, closeCallBack);
	}
    @Override
    public void withdrawTaskByBusinessKeyAndUserId(String bizKey,Long userId) {
        // An empty business key is rejected before any task lookup, and the message names the
        // withdraw action.
        if(WfUtils.isEmpty(bizKey)){
            throw new KDException(WFErrorCode.businessKeynullError(),
                    new Object[] { ResManager.loadKDString("单据撤回", "WorkflowServiceImpl_3", "bos-wf-engine", new Object[0]) });
        }
        try{
            // The latest historic task this user handled for the bill is the one withdrawn.
            Long taskId = getTaskService().getLatestHiTaskIdByBusinessKeyAndUserId(bizKey, userId);
            if(WfUtils.isNotEmpty(taskId)){
				// 兼容性开关 useNewTaskWithdraw=false时走旧的撤回方式，否则走新的撤回方式
				if (!"false".equals(WfConfigurationUtil.getConfigCenterVal("useNewTaskWithdraw"))) {
					getTaskService().withdrawTask(taskId, null, userId);
					// Returning here keeps the older withdraw from running after the newer one.
					return;
				}
				getTaskService().withdrawTask(taskId, null);
            }else{
                // With no historic task for this bill and user there is nothing to withdraw, so
                // this is an error rather than a silent no-op.
                throw new KDException(WFErrorCode.canNotWithdraw(),
                        new Object[] { ResManager.loadKDString("该用户没有对应的已办任务，请检查单据和用户参数的有效性。", "UpgradeWithdrawTaskCmd_112", "bos-wf-engine", new Object[0]) });
            }
        } catch(Exception e){
            // KDExceptions, including the two thrown above, pass through unchanged. Any other
            // exception becomes a KDBizException carrying its message as the "%s" argument.
            if(e instanceof KDException){
                throw e;
            }
            throw new KDBizException(e.getCause(), new ErrorCode("wf.withdrawTaskByBusinessKeyAndUserId", "%s"), new Object[] { e.getMessage() });
        }
    }
    public List<WFDecisionOption> getApprovalDecisionOptions(Long taskId) {
		return getTaskService().getApprovalDecisionOptions(taskId);
	}
    public List<WFRejectNodesModel> getRejectNodes(Long taskId, String elementId) {
		return getTaskService().getRejectNode(taskId, elementId);
	}
	// 通过bizkey查询当前单据的审批记录（含协同审批）
    public List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String bizKey) {
		ArchiveRouteIndexCondition indexCondition = new ArchiveRouteIndexCondition("businessKey", bizKey);
		// The archive route for wf_hiprocinst, keyed by business key, is set before the record
		// query that follows.
		ArchiveService.create().injectArchiveRouteInfo("wf_hiprocinst", indexCondition);
		return getTaskService().getAllApprovalRecordInclCoordinate(bizKey);
	}
    public List<Long> getAutoCoorinateUsers(Long taskId) {
		return getTaskService().getAutoCoorinateUsers(taskId);
	}
    public Map<String, Object> getPageVariables(Long taskId) {
		return getTaskService().getPageVariables(taskId);
	}
    public List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String type) {
		return getTaskService().getAuditAllowModifiedFields(taskId, type);
	}
    public Map<String, Map<String, String>> getAuditBillPageAttributeConfigs(Long taskId, String type) {
		return getTaskService().getAuditBillPageAttributeConfigs(taskId, type);
	}
    public BillPageAttributeConfig getBillPageAttributeConfig(Long taskId, String type) {
		return getTaskService().getBillPageAttributeConfig(taskId, type);
	}
    /**
	 * 获取下一人工节点可用的接收范围和用户
	 * 
	 * @param taskId              当前任务Id
	 * @param auditNumber 决策项编码
	 */
    public Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long taskId, String auditNumber) {
    	return getTaskService().getNextUseableUserAndScope(taskId, auditNumber);
    }
    /**
	 * 指定动态人工节点参与人。
	 * 
	 * @param taskId              当前任务Id
	 * @param dynParticipants key=人工节点唯一标识
	 */
    public void assignNextParticipant(Long taskId, Map<String, List<String>> dynParticipants) {
    	getTaskService().assignNextParticipant(taskId, dynParticipants);
    }
    /**
	 * 根据实体编码判断是否在运行中存在流程定义
	 * 
	 * @param entityNumber 实体编码
	 */
    public Boolean existProcDefByEntityNumber(String entityNumber) {
		return getRuntimeService().existProcDefByEntityNumber(entityNumber);
	}
    @Override
    public List<String> getArchiveRouteKeys(String baseEntityId,
            List<ArchiveRouteIndexCondition> indexConditions) {
        try {
            // A null or empty condition list returns an empty list without creating an
            // ArchiveService.
            if (indexConditions == null || indexConditions.isEmpty()) {
                return Collections.emptyList();
            }
            ArchiveService archiveService = ArchiveService.create();
            return archiveService.getArchiveRouteKeys(baseEntityId, indexConditions);
        } catch (Exception e) {
            // Any failure is logged and turned into an empty list, so callers see the same result
            // as "no keys".
            error("getArchiveRouteKeys error", e);
            return Collections.emptyList();
        }
    }
    public Map<String, Object> batchAuditByBusinesskeys(List<String> businessKeys, Map<String, Object> auditInfoMap) {
		// This writes into the caller's map: a missing or empty "terminal" becomes "api". A null
		// map or a non-String terminal value throws here.
		if (WfUtils.isEmpty((String) auditInfoMap.get("terminal"))) {
			// 如果为空默认为 api
			auditInfoMap.put("terminal", "api");
		}
		return getRepositoryService().batchAuditByBusinesskeys(businessKeys, auditInfoMap);
	}
    public void tryCloseBizFlow(List<String> bos) {
		getRuntimeService().tryCloseBizFlow(bos);
	}
    public void tryMountTargetBySrcBill(Map<String, List<BusinessObject>> mainBos) {
        getRuntimeService().tryMountTargetBySrcBill(mainBos);
    }
    public void rejectToInnerNode(Long taskId, Long userId, String auditNumber, String message,
			List<String> rejectNodes, boolean useRejectNode, Map<String, Object> variables) {
    	assertInServiceAndLog("rejectToInnerNode", taskId, userId, auditNumber, message, rejectNodes, variables);
		getTaskService().rejectToInnerNode(taskId, userId, auditNumber, message, rejectNodes, useRejectNode, variables);
	}
    public List<Map<String, Object>> getRejectInnerNodes(Long procInstId, String actDefId) {
    	assertInServiceAndLog("rejectToInnerNode", procInstId, actDefId);
    	return getTaskService().getRejectInnerNodes(procInstId, actDefId);
    }
	public List<EnabledProcessInfo> getEnabledProcesses(DynamicObject business, String operation) {
		return getRuntimeService().getEnabledProcesses(business, operation);
	}
	public long getEnabledProcessCount() {
		return getRepositoryService().getEnableProcessCount();
	}
    @Override
    public Map<String, Object> withdrawTransferTask(Long taskId, Long userId) {
        // Failures return a map keyed by a TaskErrorCodeEnum code. Success returns a map holding a
        // "success" message.
        Map<String, Object> map =  new HashMap<>();
        // 1.校验权限
        QFilter q1 = new QFilter("taskid", "=", taskId);
        QFilter q3 = new QFilter("type", "=", "transfer");
        // Transfers made by an administrator are left out, so only the user's own transfer can be
        // withdrawn.
        QFilter q5 = new QFilter("isadminforward", "=", '0'); //过滤管理员转办的记录
        DynamicObjectCollection taskhandlelogs = QueryServiceHelper.query("wf_taskhandlelog",
                "id,assigneeid,ownerid", new QFilter[] { q1, q3, q5 });
        // Exactly one matching transfer log is required: none means nothing to withdraw, and two
        // or more are rejected instead of guessing which one to undo.
        if (taskhandlelogs.size() == 0) {
            map.put(TaskErrorCodeEnum.NOT_EXTIS_HANDLE_LOG.getCode(),TaskErrorCodeEnum.NOT_EXTIS_HANDLE_LOG.getDesc());
            return map;
        } else if (taskhandlelogs.size() >= 2) {
            map.put(TaskErrorCodeEnum.EXTIS_TRANSFER_TWO.getCode(),TaskErrorCodeEnum.EXTIS_TRANSFER_TWO.getDesc());
            return map;
        }
        Long taskOwnerId = taskhandlelogs.get(0).getLong("ownerid");
        // Only the owner who made the transfer may withdraw it. A null owner id skips this check.
        if(taskOwnerId != null &&  !taskOwnerId.equals(userId)){
            map.put(TaskErrorCodeEnum.OWNERID_ISNOT_TASK_ASSIGNEE.getCode(),TaskErrorCodeEnum.OWNERID_ISNOT_TASK_ASSIGNEE.getDesc());
            return map;
	}
        Long transferId = taskhandlelogs.get(0).getLong("assigneeid");
        // The transferee found in the log must still be a participant of the same task for the
        // withdraw to go ahead.
        QFilter q4 = new QFilter("userid", "=", transferId);
        DynamicObjectCollection participants = QueryServiceHelper.query("wf_participant", "id,type",
                new QFilter[] { q1, q4 });
        // 2.是否有待办任务撤回判断任务类型
        if (participants.size() > 0) {
            // Only the first participant row decides the task type.
            String taskType = participants.get(0).getString("type");
            if ("participant".equals(taskType)) {//普通任务撤回
                // The map returned by the task service replaces the local one, and the success
                // message is then added to it.
                map = getTaskService().withdrawTansferTask(taskId,userId);
            } else if ("coordinate".equals(taskType)) {
                getTaskService().withdrawTransferCoordinateTask(taskId, userId);
            } else {
                // Unknown participant types are reported with the type in the message and nothing
                // is withdrawn.
                map.put(TaskErrorCodeEnum.TASKTYPENOTEXTIS.getCode(), String.format(TaskErrorCodeEnum.TASKTYPENOTEXTIS.getDesc(),taskType));
                return map;
            }
            map.put("success", ResManager.loadKDString("转交任务已撤回。","workflowServiceImpl_57", "bos-wf-engine", new Object[0]));
            return map;
        }
        // No participant row for the transferee means there is no open task left to take back.
        map.put(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(), TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
        return map;

    }

    @Override
	public void withdrawTask(Long historicTaskId, Long nextTaskAssignId) {
		// nextTaskAssignId goes in the same third slot that withdrawTaskByBusinessKeyAndUserId
		// fills with the user id.
		getTaskService().withdrawTask(historicTaskId, null, nextTaskAssignId);
	}
	@Override
	public void withdrawCoordinateTaskReply(Long coordinateId, Long replierId) {
		getTaskService().taskCoordinateWithdrawNewCmd(coordinateId, replierId);
	}
	/**
	 * 通过单据实体获取启用的流程列表
	 * 
	 * @param businessEntity 单据实体编码
	 */
	@Override
	public List<Map<String, Object>> getEnabledProcDefByEntityNumber(String businessEntity) {
		// Only enabled definitions for the entity are returned, newest id first. Each one is
		// serialized to JSON and parsed into a plain map. The result is an empty list when none
		// match.
		QFilter[] qFilters = new QFilter[2];
		qFilters[0] = new QFilter("entrabill", "=", businessEntity);
		qFilters[1] = new QFilter("enable", "=", "enable");
		RepositoryService service = getRepositoryService();
		String selectFields = "id,businessId,key,entrabillname,resourceid,enable,entrabill,entrabillid,orgunitid,creatorid,createdate,modifierid,modifydate,name,description,operation,version,type,modelId,versiondesc,versionstate,publishname,applicationid,orgviewid,primarysubprocess";
		String orderBy = String.format("%s DESC", "id");
		List<ProcessDefinitionEntity> entities = service.findEntitiesByFilters("wf_processdefinition", qFilters,
				selectFields, orderBy);
		List<Map<String, Object>> objects = new ArrayList<>(entities.size());
		for (ProcessDefinitionEntity entity : entities) {
			Map<String, Object> map = JSONObject.parseObject(SerializationUtils.toJsonString(entity.getDynamicObject()));
			objects.add(map);
		}
		return objects;
	}
	/**
	 * 根据流程定义字段id获取流程定义对象
	 * 
	 * @param procDefId 流程定义id
	 */
	@Override
	public Map<String, Object> getProcDefById(Long procDefId) {
		RepositoryService service = getRepositoryService();
		String selectFields = "id,businessId,key,entrabillname,resourceid,enable,entrabill,entrabillid,orgunitid,creatorid,createdate,modifierid,modifydate,name,description,operation,version,type,modelId,versiondesc,versionstate,publishname,applicationid,orgviewid,primarysubprocess";
		ProcessDefinitionEntity processDefinition = (ProcessDefinitionEntity) service.findEntityById(procDefId, "wf_processdefinition", selectFields);
		Map<String, Object> map = null;
		// Returns null, not an empty map, when no definition has this id.
		if (processDefinition != null) {
			map = JSONObject.parseObject(SerializationUtils.toJsonString(processDefinition.getDynamicObject()));
		}
		return map;
	}
	/**
	 * 根据流程定义字段id停用流程
	 * 
	 * @param procDefId 流程定义id
	 */
	@Override
	public void disableProcess(Long procDefId) {
		RepositoryService service = getRepositoryService();
		// The id is passed through WfUtils.normalizeId before the definition is suspended;
		// activation below does the same.
		service.suspendProcessDefinitionById(WfUtils.normalizeId(procDefId));
	}
	/**
	 * 根据流程定义字段id启用流程
	 * 
	 * @param procDefId 流程定义id
	 */
	@Override
	public void enableProcess(Long procDefId) {
		RepositoryService service = getRepositoryService();
		service.activateProcessDefinitionById(WfUtils.normalizeId(procDefId));
	}

	/**
	 * 根据流程方案id获取流程方案
	 * 
	 * @param procSchemeId 流程方案id
	 */
	@Override
	public Map<String, Object> getProcSchemeBySchemeId(Long procSchemeId) {
		RepositoryService service = getRepositoryService();
		String selectFields = DynamicConfigSchemeEntityManagerImpl.SELECT_APIFIELDS;
		DynamicConfigSchemeEntity entity = (DynamicConfigSchemeEntity) service.findEntityById(procSchemeId,
				"wf_processdynamicconfig", selectFields);
		Map<String, Object> map = null;
		// Returns null when no scheme has this id.
		if (entity != null) {
			map = JSONObject.parseObject(SerializationUtils.toJsonString(entity.getDynamicObject()));
		}
		return map;
	}

	/**
	 * 根据流程方案编号获取流程方案
	 * 
	 * @param schemeNumber 流程方案编号
	 */
	@Override
	public Map<String, Object> getProcSchemeBySchemeNumber(String schemeNumber) {
		RepositoryService service = getRepositoryService();
		QFilter[] qFilters = new QFilter[1];
		qFilters[0] = new QFilter("number", "=", schemeNumber);
		String selectFields = DynamicConfigSchemeEntityManagerImpl.SELECT_APIFIELDS;
		String orderBy = String.format("%s DESC", "id");
		List<DynamicConfigSchemeEntity> entitys = service.findEntitiesByFilters("wf_processdynamicconfig",
				qFilters, selectFields, orderBy);
		Map<String, Object> map = null;
		// When several schemes share the number, the one with the largest id is returned. Null is
		// returned when there is none.
		if (!WfUtils.isEmptyForCollection(entitys)) {
			map = JSONObject.parseObject(SerializationUtils.toJsonString(entitys.get(0).getDynamicObject()));
		}
		return map;
	}

	/**
	 * 根据流程定义ID获取流程图元素
	 */
	@Override
	public List<WFFlowElement> getProcElementsByProcDefId(Long processDefId) {
		// 包含所有节点的流程图元素
		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("procDefId", processDefId);
		return getRepositoryService().getProcessElements(params);
	}

	/**
	 * 根据流程方案Id获取流程图元素
	 */
	@Override
	public List<WFFlowElement> getProcElementsBySchemeId(Long schemeId) {
		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("schemeId", schemeId);
		return getRepositoryService().getSchemeProcessElements(params);
	}

	/**
	 * 根据流程方案编号获取流程图元素
	 */
	@Override
	public List<WFFlowElement> getProcElementsBySchemeNumber(String schemeNumber) {
		Map<String, Object> params = new HashMap<String, Object>(1);
		params.put("schemeNumber", schemeNumber);
		return getRepositoryService().getSchemeProcessElements(params);
	}

	/**
	 * 根据流程定义id获取流程方案
	 * 
	 * @param procDefId 流程定义id
	 */
	@Override
	public List<Map<String, Object>> getProcSchemesByProcDefId(Long procDefId) {
		RepositoryService service = getRepositoryService();
		QFilter[] qFilters = new QFilter[1];
		qFilters[0] = new QFilter("processdefinitionid", "=", procDefId);
		String selectFields = DynamicConfigSchemeEntityManagerImpl.SELECT_APIFIELDS;
		String orderBy = String.format("%s DESC", "id");
		List<DynamicConfigSchemeEntity> entitys = service.findEntitiesByFilters("wf_processdynamicconfig",
				qFilters, selectFields, orderBy);
		List<Map<String, Object>> objects = new ArrayList<>(entitys.size());
		for (DynamicConfigSchemeEntity entity : entitys) {
			Map<String, Object> map = JSONObject.parseObject(SerializationUtils.toJsonString(entity.getDynamicObject()));
			objects.add(map);
		}
		return objects;
	}

	/**
	 * 根据流程编号和版本获取流程定义，版本为空则获取最大版本
	 * 
	 * @param processNumber 流程编号
	 * @param version       版本号
	 */
	@Override
	public Map<String, Object> getProcDefByNumberAndVerson(String processNumber, String version) {
		// With an empty version only the key filters. Rows are ordered by id descending, so the
		// row with the largest id is returned, e.g. ids 5 and 9 give 9. Null is returned when
		// nothing matches.
		QFilter[] qFilters = new QFilter[1];
		qFilters[0] = new QFilter("key", "=", processNumber);
		if (WfUtils.isNotEmpty(version)) {
			qFilters = new QFilter[2];
			qFilters[0] = new QFilter("key", "=", processNumber);
			qFilters[1] = new QFilter("version", "=", version);
		}
		RepositoryService service = getRepositoryService();
		String selectFields = "id,businessId,key,entrabillname,resourceid,enable,entrabill,entrabillid,orgunitid,creatorid,createdate,modifierid,modifydate,name,description,operation,version,type,modelId,versiondesc,versionstate,publishname,applicationid,orgviewid,primarysubprocess";
		String orderBy = String.format("%s DESC", "id");
		List<ProcessDefinitionEntity> entities = service.findEntitiesByFilters("wf_processdefinition", qFilters,
				selectFields, orderBy);
		Map<String, Object> map = null;
		if (!WfUtils.isEmptyForCollection(entities)) {
			map = JSONObject.parseObject(SerializationUtils.toJsonString(entities.get(0).getDynamicObject()));
		}
		return map;
	}

	/**
	 * 根据流程实例ID获取指定的流程变量值
	 */
	@Override
	public Map<String, Object> getVariablesByProcInstId(Long procInstId, String[] variableKeys) {
		QFilter[] qFilters = new QFilter[2];
		qFilters[0] = new QFilter("processInstanceId", "=", procInstId);
		// Names not found are simply absent from the result. A null key array fails at the map
		// sizing below.
		qFilters[1] = new QFilter("name", "in", variableKeys);
		RepositoryService service = getRepositoryService();
		List<VariableInstanceEntity> entities = service.findEntitiesByFilters("wf_variableinstance",
				qFilters);
		Map<String, Object> result = new HashMap<>(variableKeys.length);
		for (VariableInstanceEntity variableInstanceEntity : entities) {
			// Keys come from getName_2 and values from getValue of each variable row.
			result.put(variableInstanceEntity.getName_2(), variableInstanceEntity.getValue());
		}
		return result;
	}

	/**
	 * 根据流程实例ID暂停流程实例
	 * 
	 * @param procInstId 流程实例id
	 */
	@Override
	public void suspendProcessInstanceByProcessInstanceId(Long procInstId) {
		// validateApi returns null when the action is allowed. Otherwise it returns an error code
		// that is mapped to its description and thrown. The same pattern is used by revoke, abort
		// and jump below.
		ManagementService workflowService = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
		String errorCode = workflowService.validateApi(procInstId, "suspend");
		if (errorCode != null) {
			throw new KDException(new ErrorCode(errorCode, EngineAPIExceptionEnum.getDescByCode(errorCode)));
		} else {
			workflowService.suspendProcessInstanceByProcessInstanceId(procInstId);

		}
	}
	
	@Override
	/**
	 * 根据流程实例ID撤销流程实例的暂停状态
	 * 
	 * @param procInstId 流程实例id
	 */
	public void revokeSuspendProcessInstancesByIds(Long procInstId) {
		ManagementService workflowService = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
		String errorCode = workflowService.validateApi(procInstId, "revoke");
		if (errorCode != null) {
			throw new KDException(new ErrorCode(errorCode, EngineAPIExceptionEnum.getDescByCode(errorCode)));
		} else {
			workflowService.revokeSuspendProcessInstancesByIds(null, procInstId);

		}

	}
	
	@Override
	/**
	 * 根据流程实例ID废弃流程实例
	 * 
	 * @param procInstId 流程实例id
	 */
	public void abortProcessInstance(Long procInstId) {
		ManagementService workflowService = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
		String errorCode = workflowService.validateApi(procInstId, "abort");
		if (errorCode != null) {
			throw new KDException(new ErrorCode(errorCode, EngineAPIExceptionEnum.getDescByCode(errorCode)));
		} else {
			workflowService.abandonProInstance(procInstId);
		}

	}
	
	@Override
	/**
	 * 根据流程实例ID跳转流程实例
	 * 
	 * @param procInstId 流程实例id
	 */
	public void jumpToNode(Long procInstId, String targetDefKey, String sourceDefKey) {
		ManagementService workflowService = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
		String errorCode = workflowService.validateApi(procInstId, "jump", sourceDefKey, targetDefKey);
		// For a jump, "suspended" is not an error. The jump still runs, with the flag set to true
		// for the suspended instance; any other non-null code is thrown.
		if ("suspended".equals(errorCode)) {
			workflowService.jumpToNode(procInstId, targetDefKey, true, sourceDefKey);
		} else if (errorCode != null) {
			throw new KDException(new ErrorCode(errorCode, EngineAPIExceptionEnum.getDescByCode(errorCode)));
		} else {
			workflowService.jumpToNode(procInstId, targetDefKey, sourceDefKey);
		}

	}
	
	@Override
	/**
	 * 根据流程实例ID跳转流程实例，同时提供跳转原因
	 * 
	 * @param procInstId 流程实例id
	 */
	public void jumpToNodeWithReason(Long procInstId, String targetDefKey, String sourceDefKey, ILocaleString reson) {
		ManagementService workflowService = ((WorkflowService) ServiceFactory.getService(WorkflowService.class)).getManagementService();
		String errorCode = workflowService.validateApi(procInstId, "jump", sourceDefKey, targetDefKey);
		if ("suspended".equals(errorCode)) {
			workflowService.jumpToNode(procInstId, targetDefKey, true, sourceDefKey, reson);
		} else if (errorCode != null) {
			throw new KDException(new ErrorCode(errorCode, EngineAPIExceptionEnum.getDescByCode(errorCode)));
		} else {
			// Passing false keeps this call explicit for a running instance; the call without a
			// reason leaves the flag out.
			workflowService.jumpToNode(procInstId, targetDefKey, false, sourceDefKey, reson);
		}

	}
}
