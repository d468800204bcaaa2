package kd.bos.workflow.service.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bec.api.IEventService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.component.approvalrecord.IApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.startup.AssignPersonUtil;
import kd.bos.workflow.engine.impl.util.BillSummaryRebuildUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.WorkflowService;

/**
 * Workflow API facade. Most methods fetch the task, runtime or repository service on each call and
 * store it in an instance field before using it. Methods that query by business key also register
 * an archive routing condition first.
 */
public class WorkflowServiceImpl implements WorkflowService, IEventService {

	private final Log logger = LogFactory.getLog(this.getClass());
	
	private RuntimeService runtimeService;
	private TaskService taskService;
	private RepositoryService repositoryService;
	/**
	 * 该变量用于标识一个线程的执行入口是否是Workflow,将同一个线程的WorkflowServiceImpl的api调用堆栈化避免递归调用
	 */
	private static final ThreadLocal<String> threadLocalForWfs = new ThreadLocal<>();


	public List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
		try {
			// A not-configured workflow engine yields an empty list. Any other KDException
			// propagates.
			assertInServiceAndLog("getAllApprovalRecord", businessKey);	
		} catch (KDException e) {
			if(e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				return Collections.emptyList();
			}else{
				throw e;
			}
		}
		
		if (WfUtils.isEmpty(businessKey)) {
			throw new KDException(WFErrorCode.businessKeynullError(), ResManager.loadKDString("获取单据审批记录异常。",
					"WorkflowServiceImpl_14", "bos-wf-engine", new Object[0]));
		}
		
		taskService = getTaskService();
		ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey", businessKey);
		// Registers the business key as the routing condition for wf_hiprocinst before the history
		// query below runs.
		ArchiveService.create().injectArchiveRouteInfo("wf_hiprocinst", condition);

		List<IApprovalRecordGroup> approvalRecordGroups = taskService.queryApprovalRecordForApi(null, businessKey);
		SignatureUtils.handleApprovalRecordGrpApiSignature(approvalRecordGroups);
		return approvalRecordGroups;
	}
	
	public List<IApprovalRecordGroup> getAllOriginalApprovalRecord(String businessKey, Long processInstanceId,Map<String, Object> params) {
		try {
			// Logged under the name "getAllApprovalRecord".
			assertInServiceAndLog("getAllApprovalRecord", businessKey);
		} catch (KDException e) {
			if(e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				return Collections.emptyList();
			}else{
				throw e;
			}
		}
		
		if (WfUtils.isEmpty(businessKey))
			throw new KDException(WFErrorCode.businessKeynullError(), ResManager.loadKDString("获取单据审批记录",
					"WorkflowServiceImpl_64", "bos-wf-engine", new Object[0]));
		
		taskService = getTaskService();
		ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey", businessKey);
		ArchiveService.create().injectArchiveRouteInfo("wf_hiprocinst", condition);

		// A caller's map is modified in place: "isNotUsePlugin" is written into it.
		if (null == params) {
			params = new HashMap<>();
		}
		params.put("isNotUsePlugin", "true");
		//默认是获取原始审批记录
		return taskService.queryApprovalRecord(businessKey, processInstanceId,params);
	}


	/**
	 * No configuration check or empty-key check is done here.
	 */
	public Map<String, List<IApprovalRecord>> batchGetApprovalRecordByBusinessKey(List<String> businessKeyList) {
		taskService = getTaskService();
		Map<String, List<IApprovalRecord>> record = taskService.batchGetApprovalRecordByBusinessKey(businessKeyList);
		return record;
	}


	@Override
	public List<IApprovalRecordGroup> getApprovalRecords(String entityNumber, String businessKey, boolean allRecord) {
		// Unlike the business-key-only variant, a not-configured engine is not turned into an
		// empty result here.
		assertInServiceAndLog("getApprovalRecords", entityNumber, businessKey, allRecord);
		Map<String, Object> checkParams = new HashMap<>();
		checkParams.put("entityNumber", entityNumber);
		checkParams.put("businessKey", businessKey);
		// Throws KDBizException naming every blank parameter, e.g. both blank gives
		// "entityNumber,businessKey" in map iteration order.
		checkParamsEmpty(checkParams);
		
		ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey", businessKey);
		ArchiveService.create().injectArchiveRouteInfo("wf_hiprocinst", condition);
        taskService = getTaskService();
		List<IApprovalRecordGroup> approvalRecordGroups =taskService.queryApprovalRecord(businessKey, entityNumber, allRecord);
		SignatureUtils.handleApprovalRecordGrpApiSignature(approvalRecordGroups);
		return approvalRecordGroups;
	}
	
	/**
	 * 校验参数是否为空，为空则返回错误信息给调用方
	 */
	private void checkParamsEmpty(Map<String, Object> checkParams) {
		// Null or empty input means nothing to check.
		if (null == checkParams || checkParams.isEmpty()) {
			return;
		}
		
		StringBuilder exceptionMsg = new StringBuilder();
		Set<Map.Entry<String, Object>> entrySet = checkParams.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			if (WfUtils.isEmptyString(entry.getValue())) {
				exceptionMsg.append(entry.getKey()).append(",");
			}
		}
		
		if (0 == exceptionMsg.length()) {
			return;
		}
		
		// Drops the trailing comma: "entityNumber," becomes "entityNumber".
		String checkMsgStr = exceptionMsg.substring(0, exceptionMsg.length() - 1);
		throw new KDBizException(String.format(TaskErrorCodeEnum.PARAMS_CHECK_ERROR_WITHPARAM.getDesc(), checkMsgStr));
	}


	public Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
		try{
			assertInServiceAndLog("getTaskIdByBusinessKeyAndUserId", businessKey, userId);	
		} catch (KDException e) {
			if(e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				// 0L stands for "no task" when the engine is not configured.
				return 0L;
			}else{
				throw e;
			}
		}
		taskService = getTaskService();
		return taskService.getTaskIdByBusinessKeyAndUserId(businessKey, userId);
	}

	public void taskTransferNew(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe) {
		taskService = getTaskService();
		// The current request user becomes the owner. A non-numeric user id throws
		// NumberFormatException.
		taskService.taskTransfer(taskId, transfererId, new LocaleString(transferOpinion), transferSubscribe,
				Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), Boolean.valueOf(true));
	}

	public void taskTransferNew(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe,
			Long ownerId) {
		taskService = getTaskService();
		taskService.taskTransfer(taskId, transfererId, new LocaleString(transferOpinion), transferSubscribe,
				ownerId, Boolean.TRUE);
	}

	public void taskTransfer(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe) {
		taskService = getTaskService();
		// Same call as taskTransferNew with the current user as owner.
		taskService.taskTransfer(taskId, transfererId, new LocaleString(transferOpinion), transferSubscribe,
				Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), Boolean.valueOf(true));
	}


	public void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe) {
		taskService = getTaskService();
		taskService.taskTransfer(taskId, transfererId, transferOpinion, transferSubscribe,
				Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), Boolean.valueOf(true));
	}


	public Map<String, String> batchWorkTransferTasks(List<Long> taskIds, Long transferId, List<Long> receiverIds,
			ILocaleString transferOpinion) {
		// A null opinion is replaced by the localized default prompt.
		if (transferOpinion == null) {
			transferOpinion = WfUtils.getPromptWordLocaleString("管理员将工作批量移交","WorkflowBatchTransferPlugin_2", "bos-wf-formplugin");
		}
		
		return getRuntimeService().batchWorkTransferTasks(taskIds, receiverIds, transferId, transferOpinion, Boolean.TRUE);
	}


	public Map<String, String> batchTransferProcessDefinitions(List<Long> participantModelIds, Long transferId,
			List<Long> receiverIds) {
		
		// Ids are joined as a comma string, e.g. [11, 12] gives "11,12". An empty list gives "",
		// and a null list throws NullPointerException. A null transferId becomes the text "null".
		String participantModelStrIds = participantModelIds.stream().map(String::valueOf).collect(Collectors.joining(","));
		String receiverStrIds = receiverIds.stream().map(String::valueOf).collect(Collectors.joining(","));
		return getRuntimeService().batchTransferProcessDefinitions(participantModelStrIds, String.valueOf(transferId), receiverStrIds);
	}


	public Map<String, String> batchTransferWorkflowRoles (List<Long> roleIds, Long transferId, List<Long> receiverIds) {
		
		String roleStrIds = roleIds.stream().map(String::valueOf).collect(Collectors.joining(","));
		String receiverStrIds = receiverIds.stream().map(String::valueOf).collect(Collectors.joining(","));
		return getRuntimeService().batchTransferWorkflowRoles(roleStrIds, String.valueOf(transferId), receiverStrIds);
	}


	public Map<String, String> batchTransferWorkflowExecutions(List<Long> executionIds, Long transferId,
			Long receiverId) {
		
		// A null receiverId is passed on as the text "null".
		String executionStrIds = executionIds.stream().map(String::valueOf).collect(Collectors.joining(","));
		return getRuntimeService().batchTransferWorkflowExecutions(executionStrIds, String.valueOf(transferId), String.valueOf(receiverId));
	}


	public Map<String, Object> taskCirculate(Long taskId, List<Long> userIds, ILocaleString circulationMsg) {
		taskService = getTaskService();
		// Long.valueOf on the request user id throws NumberFormatException if the id is not
		// numeric.
		return taskService.taskCirculation(taskId, userIds, circulationMsg,
				Long.valueOf(RequestContext.get().getUserId()));
	}
	
	@Override
	public BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds, Long senderUserId,ILocaleString circulationMsg) {
		taskService = getTaskService();
		return taskService.taskCirculateForBatch(taskIds, circulationUserIds, senderUserId, circulationMsg);
	}

	/**
	 * 添加协作
	 */
	public String taskCoordinate(Long taskId, List<Long> userIds, ILocaleString coordinateMsg, Boolean isPublic) {
		taskService = getTaskService();
		// The current request user acts as owner. The false flag and isPublic are passed through
		// unchanged.
		return taskService.taskCoordinateRequest(taskId, Boolean.valueOf(false), userIds, coordinateMsg,
				Long.valueOf(Long.parseLong(RequestContext.get().getUserId())), isPublic);
	}

	/**
	 * 添加协作
	 */
	public String taskCoordinate(Long taskId, List<Long> userIds, ILocaleString coordinateMsg, Boolean isPublic,
								 Long ownerId) {
		taskService = getTaskService();
		// Same as the single-owner variant but with an explicit ownerId.
		return taskService.taskCoordinateRequest(taskId, Boolean.valueOf(false), userIds, coordinateMsg,
				ownerId, isPublic);
	}

	/**
	 * 添加协作
	 */
	public String taskCoordinateNew(Long taskId, List<Long> userIds, ILocaleString coordinateMsg, Boolean isPublic,
			Long ownerId) {
		taskService = getTaskService();
		return taskService.taskCoordinateRequest(taskId, Boolean.valueOf(false), userIds, coordinateMsg,
				ownerId, isPublic);
	}

	/**
	 * 撤回协作申请
	 */
	public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds) {
		taskService = getTaskService();
		return taskService.taskCoordinateRequestWithdraw(taskId, coordinaterIds);
	}

	public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds, Long userId) {
		taskService = getTaskService();
		return taskService.taskCoordinateRequestWithdraw(taskId, coordinaterIds, userId);
	}

	public Object getNodeProp(Long processInstanceId, String nodeId, String propName) {
		repositoryService = getRepositoryService();
		 // Null is returned when the model, the node or the property cannot be found. Property
		 // read errors are logged, not thrown.
		 BpmnModel model = repositoryService.getBpmnModel(null, processInstanceId);
		 if (model != null) {
			 FlowElement elem = model.getMainProcess().getFlowElement(nodeId);
			 if (elem != null) {
				try {
					return GraphCodecUtils.safeGetPropertyValue(elem, propName);
				} catch (Exception e) {
					logger.error(WfUtils.getExceptionStacktrace(e));
				}
			 }
		 }
		return null;
	}

	public List<Long> getWorkflowMultiLanguageIdsByAppId(String applicationId) {
		return ExtractMultiLanguageWordsUtil.getWorkflowMultiLanguageIds(applicationId);
	}

	@Override
	public List<Long> getWorkflowModelMultiLanguageIdsByAppId(String applicationId) {
		return ExtractMultiLanguageWordsUtil.getWorkflowModelMultiLanguageIds(applicationId);
	}

	@Override
	public List<Map<String, Object>> getWorkflowTemplateMultiLanguageIdsByCategoryId(Long categoryId) {
		return ExtractMultiLanguageWordsUtil.getWorkflowTemplateMultiLanguageIds(categoryId);
	}

	@Override
	public List<Map<String, Object>> getWorkflowResourceIdsByCategoryId(Long categoryId) {
		return ExtractMultiLanguageWordsUtil.getWorkflowResourceIdsByCategoryId(categoryId);
	}

	@Override
	public List<Map<String, Object>> getWorkflowModelResourceIdsByCategoryId(Long categoryId) {
		return ExtractMultiLanguageWordsUtil.getWorkflowModelResourceIdsByCategoryId(categoryId);
	}

	@Override
	public Object getProcessCategoryData() {
		return ExtractMultiLanguageWordsUtil.getProcessCategoryData();
	}

	@Override
	public Object getProcessTemplateCategoryData() {
		return ExtractMultiLanguageWordsUtil.getProcessTemplateCategoryData();
	}

	public Map<String, Object> getWorkflowMultiLanguageWords(Long resourceId) {
		return ExtractMultiLanguageWordsUtil.getMultiLanguageWords(resourceId);
	}

	public Map<String, Object> getWorkflowMultiLanguageWords(Long resourceId, String lang) {
		return ExtractMultiLanguageWordsUtil.getMultiLanguageWords(resourceId, lang);
	}
	
	public void applyWorkflowMultiLanguageWords(Map<String, Object> mutiLangDatas) {
		ExtractMultiLanguageWordsUtil.applyMultiLanguageWords(mutiLangDatas);
	}

	@Override
	public void applyWorkflowMultiLanguageWords4ModelAndTpl(Map<String, Object> mutiLangDatas) {
		ExtractMultiLanguageWordsUtil.applyMultiLanguageWords4ModelAndTpl(mutiLangDatas);
	}

	public Map<String, Object> makeWorkflowMultiLanguagePackage(Map<String, Object> mutiLangDatas) {
		return ExtractMultiLanguageWordsUtil.makeMultiLanguagePackage(mutiLangDatas);
	}

	@Override
	public Map<String, Object> makeWorkflowMultiLanguagePackage4ModelAndTpl(Map<String, Object> mutiLangDatas) {
		return ExtractMultiLanguageWordsUtil.makeMultiLanguagePackage4ModelAndTpl(mutiLangDatas);
	}

	@Override
	public Map<String, Object> makeMultiLanguagePackage4PreSetFile(Map<String, Object> mutiLangDatas) {
		return ExtractMultiLanguageWordsUtil.makeMultiLanguagePackage4PreSetFile(mutiLangDatas);
	}

	public Long getProcessInstanceIdByBusinessKey(String businessKey) {
		return getRuntimeService().getProcInstIdByBusKey(businessKey);
	}

	@Override
	public Map<String, Object> getProcessInstancePropertiesByBusinesskey(String businessKey) {
		return getRuntimeService().getProcInstPropertiesByBusKey(businessKey);
	}

	public Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
		try {
			// A not-configured engine yields an empty map.
			assertInServiceAndLog("getBizProcessStatus", businessKeys);
		} catch (KDException e) {
			if(e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				return Collections.emptyMap();
			}else{
				throw e;
			}
		}
		runtimeService = getRuntimeService();
		return runtimeService.getBizProcessStatus(businessKeys);
	}

	public Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys, String name) {
		try {
			// Same handling as the single-argument variant, with the name passed through to the
			// status query.
			assertInServiceAndLog("getBizProcessStatus", businessKeys, name);
		} catch (KDException e) {
			if(e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
				return Collections.emptyMap();
			}else{
				throw e;
			}
		}
		runtimeService = getRuntimeService();
		return runtimeService.getBizProcessStatus(businessKeys, name);
	}

	public Map<String, Object> checkMetadataNumberUniqueness(String entityKey) {
	     Map<String, Object> map = new HashMap<>();
	     // The result is keyed "numberHasExit" for callers that read that key.
	     map.put("numberHasExit", BillSummaryRebuildUtil.checkBillSummaryCfgNumber(entityKey));
	     return map;
	}
	
	public void rebuildAllMetadataOfBillSummaryCfg(String summaryTplId, String billSummaryCfgNumber) {

		// Re-entry guard: if this thread already entered a guarded call, return at once without
		// rebuilding. This stops a rebuild that calls back into this service from recursing.
		String threadLocalForWfsValue = threadLocalForWfs.get();
		if (WfUtils.isNotEmpty(threadLocalForWfsValue)) {
			return;
		}

		// The marker is set before the rebuild and always removed in finally, so a pooled thread
		// does not skip later calls. Rebuild failures are only logged at warn level with the
		// message and never reach the caller.
		try {
			threadLocalForWfs.set("rebuildAllMetadataOfBillSummaryCfg");
			BillSummaryRebuildUtil.rebuildAllMetadataOfBillSummaryCfg(summaryTplId, billSummaryCfgNumber);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		} finally {
			threadLocalForWfs.remove();
		}
		
	}

	@Override
	public void rebuildBillSummaryConfigRuntimeMeta(DynamicObject billSummmaryConfigObject) {
		BillSummaryRebuildUtil.rebuildBillSummaryConfigRuntimeMeta(billSummmaryConfigObject);
	}

	@Override
	public void applyRuleToExistTask(Long userId, Long ruleId, String sence) {
		getTaskService().executeTaskRule(userId, ruleId, false);
	}
	
	public Map<String, Object> getWfAssignPersons(String formId, String opKey, DynamicObject dataEntity) {
		// Passes an immutable empty map as the extra parameters.
		return getWfAssignPersons(formId, opKey, dataEntity, Collections.emptyMap());
	}
	
	/**
	 * Returns null when the task service cannot be obtained, when the basic check on formId and
	 * opKey fails, or on any error except the five stop-process codes below.
	 */
	public Map<String, Object> getWfAssignPersons(String formId, String opKey, DynamicObject dataEntity, Map<String, Object> param) {
        try {
            taskService = getTaskService();
        } catch (Exception e1) {
        	return null;
        }
        try {
        	boolean isThroughBasicCheck = AssignPersonUtil.basicCheck(formId, opKey);
        	if (!isThroughBasicCheck) {
        		return null;
        	}
			return taskService.getWfAssignPersons(formId, opKey, dataEntity, param);
		} catch (Exception e) {
			// Only these KDBizException codes reach the caller, compared by code string. Every
			// other exception is logged with its stack trace and becomes null.
			if (e instanceof KDBizException) {
				KDBizException exception = (KDBizException) e;
				if (WFErrorCode.stopProcessWhenNextPersonEmptyError().getCode().equals(exception.getErrorCode().getCode())) {
					throw e;
				}
				if (WFErrorCode.stopProcessWhenAfterPersonStrategyNotSingle().getCode().equals(exception.getErrorCode().getCode())) {
					throw e;
				}
				if (WFErrorCode.stopProcessWhenAfterPersonStrategyIsEmpty().getCode().equals(exception.getErrorCode().getCode())) {
					throw e;
				}
                if (WFErrorCode.stopProcessWhenNextPersonEmptyConfigError().getCode().equals(exception.getErrorCode().getCode())) {
                    throw e;
                }
                if (WFErrorCode.stopProcessWhenAfterPersonStrategyNotNodes().getCode().equals(exception.getErrorCode().getCode())) {
                    throw e;
                }
			}
            logger.error(WfUtils.getExceptionStacktrace(e));
            return null;
        }
	}

	public Map<String, Object> getSensitiveFieldInfo(String entityId, DynamicObject[] dataEntities, String operationKey,
													 Map<String, Object> wfVar, String category, boolean fromApi) {
		Map<String, Object> map = new HashMap<>();
		// Uses the taskService field as left by an earlier call on this instance. If no call has
		// set it, an empty map is returned.
		if (null != taskService) {
			map = taskService.enterSensitiveFieldCmd(entityId, dataEntities, operationKey, wfVar, category, fromApi);
		}
		return map;
	}

	private DynamicObject getFullDataEntity(String entityId, DynamicObject dataEntity, Map<String, Object> wfVar) {
		// Reloads the full business object only when wfVar holds a "byIds" value that parses as
		// true and the entity has a primary key. Otherwise, or if loading fails, the given entity
		// is returned unchanged.
		if (wfVar == null || wfVar.get("byIds") == null
				|| !(Boolean.parseBoolean(wfVar.get("byIds").toString())) || dataEntity == null || dataEntity.getPkValue() == null) {
			return dataEntity;
		}
		try {
			return WfUtils.findBusinessObject(dataEntity.getPkValue().toString(), entityId);
		} catch (Exception ex) {
			logger.warn("get wfmsg:" + WfUtils.getExceptionStacktrace(ex));
			return dataEntity;
		}
	}
	
}
