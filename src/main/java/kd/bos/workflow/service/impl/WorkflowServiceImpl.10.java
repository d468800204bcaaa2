package kd.bos.workflow.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bec.api.IEventService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.ICombinOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.workflow.api.ModelModifyLogInfo;
import kd.bos.workflow.api.OperationLog;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.SubmitRemarkModel;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfQueryServiceFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.AddressProcessCmd;
import kd.bos.workflow.engine.impl.cmd.task.ParticipantScope;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.engine.precomputor.ParticipantScopeParams;
import kd.bos.workflow.engine.precomputor.PreComputorParams;
import kd.bos.workflow.engine.process.ProcessInstData;
import kd.bos.workflow.engine.task.AddYunzhijiaTaskParam;
import kd.bos.workflow.engine.task.AuditPointResult;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.TryTriggerProcessTask;
import kd.bos.workflow.service.WorkflowService;
import kd.sdk.kingscript.host.ScriptProxyFactory;

import org.apache.commons.beanutils.MethodUtils;

/**
 * Thin facade over the engine's task, runtime, history and management services. Several entry
 * points treat the "workflow engine not configured" error as a benign case and return an empty or
 * zero result instead of failing.
 */
public class WorkflowServiceImpl implements WorkflowService, IEventService {

    private final Log logger = LogFactory.getLog(getClass());

    private TaskService taskService;

    private RepositoryService repositoryService;

    @Override
    public WorkflowRoleResult updateWorkflowRole(List<WorkflowRole> param) {
        assertInServiceAndLog("updateWorkflowRoleApi", param);
        return getManagementService().updateWorkflowRoleApi(param);
    }

    @Override
    public Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber) {
        return getRuntimeService().getProcessInstanceIdByBusinessKeyAndEntityNumber(businessKey, entityNumber);
    }

    public List<Map<String, Object>> getNextMandatoryNodes(Long procInstId) {
        return getTaskService().getNextMandatoryNodes(procInstId);
    }

    public Map<String, List<ApprovalAttachmentInfo>> getProcessAttachmentsInfo(String entityNumber, String businessKey) {
        return getTaskService().getProcessAttachmentsInfo(entityNumber, businessKey);
    }

    public Map<String, List<Map<String, Object>>> getActInstInfo(String tableName, List<String> ids, boolean allInfo) {
        return getHistoryService().getActInstInfo(tableName, ids, allInfo);
    }

    public void withdrawByProcessInstanceId(Long processId) {

        // Only the not-configured error code is swallowed, making the withdraw a silent no-op;
        // every other KDException from the check is rethrown unchanged.
        try {
            assertInServiceAndLog("withdrawByProcessInstanceId", processId);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                return;
            }
            throw e;
        }

        getTaskService().withdrawByProcessInstanceId(processId);
    }

    public Map<String, List<String>> canWithdrawByProcessInstanceId(Long processInstanceId) {

        try {
            assertInServiceAndLog("canWithdrawByProcessInstanceId", processInstanceId);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                // The immutable empty map means nothing can be withdrawn when no engine is
                // configured; callers must not add to it.
                return Collections.emptyMap();
            }
            throw e;
        }

        taskService = getTaskService();
        return taskService.canWithdrawByProcessInstanceId(processInstanceId);
    }

    public Long getTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId, String activityId,
                                                                   Long userId) {
        try {
            assertInServiceAndLog("getTaskIdByProcessInstanceIdAndActivityIdAndUserId", processInstanceId, activityId,
                    userId);
        } catch (KDException e) {
            if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                // Zero, not null, stands for "no task" when the engine is not configured.
                return 0l;
            }
            throw e;
        }

        taskService = getTaskService();
        return taskService.getTaskIdByProcessInstanceIdAndActivityIdAndUserId(processInstanceId, activityId, userId);
    }

    public Map<String, Object> suspendTaskById(Long taskId, Long userId, ILocaleString message) {

        List<Long> taskIds = new ArrayList<Long>();
        taskIds.add(taskId);

        // Suspend and activate share one service call; true suspends with the given message.
        return getTaskService().suspendTaskById(taskIds, userId, message, true);
    }

    public Map<String, Object> activateTaskById(Long taskId, Long userId) {

        List<Long> taskIds = new ArrayList<Long>();
        taskIds.add(taskId);

        // False reactivates the task, and no message is passed.
        return getTaskService().suspendTaskById(taskIds, userId, null, false);
    }

    public List<WFFlowNode> getRejectedPreNode(Long taskId) {
        // The outer catch also swallows any KDException thrown by the task service itself, so this
        // method never surfaces a KDException and reports every such failure as an empty list.
        try {
            try {
                assertInServiceAndLog("getBizIdentifyKeyByEntityNumber", taskId);
            } catch (KDException e) {
                if (e.getErrorCode().equals(WFErrorCode.workflowEngineNotConfiguration())) {
                    return Collections.emptyList();
                }
                throw e;
            }

            taskService = getTaskService();
            return taskService.getRejectedPreNode(taskId);
        } catch (KDException e) {
            return Collections.emptyList();
        }
    }

    public void abandonRootProcessInstance(String businessKey) {
        getRuntimeService().abandonRootProcessInstance(businessKey);
    }

    public List<AuditPointResult> getAuditPointResultsByTaskId(Long taskId) {
        return getTaskService().getAuditPointResultsByTaskId(taskId);
    }

    public void makeProcessInst(ProcessInstData data) {
        WorkflowDevopsService.create().makeProcessInst(data);
    }

    public List<DynamicObject> findOperationLogByProcInstId(Long processInstanceId, String selectFeilds,
                                                            String orderBy) {
        List<OperationLogEntity> entitys = getTaskService().findOperationLogByProcInstId(processInstanceId,
                selectFeilds, orderBy);

        // A null or empty lookup yields an immutable empty list, so callers must not add to it.
        // Otherwise there is one DynamicObject per entity, in service order.
        if (WfUtils.isEmptyForCollection(entitys)) {
            return Collections.emptyList();
        }

        List<DynamicObject> result = new ArrayList<DynamicObject>(entitys.size());
        for (OperationLogEntity entity : entitys) {
            result.add(entity.getDynamicObject());
        }

        return result;
    }

    public List<DynamicObject> findOperationLogByBusinessKey(String businessKey, String selectFeilds, String orderBy) {

        List<OperationLogEntity> entitys = getTaskService().findOperationLogByBusinessKey(businessKey, selectFeilds,
                orderBy);

        if (WfUtils.isEmptyForCollection(entitys)) {
            return Collections.emptyList();
        }

        List<DynamicObject> result = new ArrayList<DynamicObject>(entitys.size());
        for (OperationLogEntity entity : entitys) {
            result.add(entity.getDynamicObject());
        }

        return result;
    }

    public List<Map<String, Object>> getAddressAndPreCompute(String operationType, String entityOrModel,
                                                             String businessKey) {
        // If any of the three keys is empty, the call short-circuits and the service is never
        // queried.
        if (WfUtils.isEmpty(operationType) || WfUtils.isEmpty(entityOrModel) || WfUtils.isEmpty(businessKey)) {
            return Collections.emptyList();
        }
        return getTaskService().getAddressAndPreCompute(operationType, entityOrModel, businessKey);
    }

    public List<Map<String, Object>> getProcessWindowRecords(Long processInstanceId) {

        // Both null and 0 are treated as "no process instance".
        if (null == processInstanceId || 0l == processInstanceId) {
            return Collections.emptyList();
        }

        return getTaskService().getProcessWindowRecords(processInstanceId);
    }

    public void addOneYunzhijiaCompletedChildTask(AddYunzhijiaTaskParam yunzhijiaTaskParam) {
        getTaskService().addOneYunzhijiaCompletedChildTask(yunzhijiaTaskParam);
    }

    @Override
    public void addProcessRelationPerson(Long processInstanceId, List<Long> assigneeIds) {
        getTaskService().addProcessRelationPerson(processInstanceId, assigneeIds);
    }

    @Override
    public void addProcessRelationPerson(String processNumber, String businessKey, List<Long> assigneeIds) {
        // The lookup takes the business key first and the entity number second, so processNumber
        // goes in the second slot. A null id from the lookup is passed through as is.
        Long processInstanceId = getProcessInstanceIdByBusinessKeyAndEntityNumber(businessKey, processNumber);
        addProcessRelationPerson(processInstanceId, assigneeIds);
    }

    /**
     * Keeps only "afternodes" items that are audit-type nodes and whose node id is a key of the
     * caller's assignNode map. The returned map is the service's own map, changed in place.
     */
    public Map<String, Object> getAfterPreComputorRecordItem(PreComputorParams preComputorParams) {
        Map<String, Object> records = getTaskService().getAfterPreComputorRecordItem(preComputorParams.getProcInstId(),
                preComputorParams.getProcdefId(), preComputorParams.getDynamicObject(),
                preComputorParams.getCurrentNodeId(), null);
        // A null or empty result becomes an immutable empty map.
        if (null == records || records.isEmpty()) {
            return Collections.emptyMap();
        }

        // Assumes the service stores a List of IPreComputorRecordItem under this key. Any other
        // type fails here with a ClassCastException.
        List<IPreComputorRecordItem> afterNodeList = (List<IPreComputorRecordItem>) records.get("afternodes");
        if (null == afterNodeList || afterNodeList.isEmpty()) {
            return records;
        }

        // Must be non-null once there is at least one after-node, because containsKey is called on
        // it below.
        Map<String, String> assignNode = preComputorParams.getAssignNode();

        List<IPreComputorRecordItem> afterNodeListFilter = new ArrayList<>(records.size());
        for (IPreComputorRecordItem item : afterNodeList) {
            String nodeType = item.getNodeType();
            if (!WfUtils.isAuditTypeNode(nodeType)) {
                continue;
            }
            String nodeId = item.getNodeId();
            if (!assignNode.containsKey(nodeId)) {
                continue;
            }

            afterNodeListFilter.add(item);
        }

        records.put("afternodes", afterNodeListFilter);

        return records;
    }

    public ParticipantScope getNodeParticipantScop(ParticipantScopeParams participantScopeParams) {
        return getTaskService().getNodeParticipant(participantScopeParams.getSchemeId(),
                participantScopeParams.getBusinessKey(), participantScopeParams.getCurrentNodeId(),
                participantScopeParams.getProcdefId(), participantScopeParams.getProcInstId(),
                participantScopeParams.getTaskId(), participantScopeParams.getDynamicObject());
    }

    @Override
    public List<Map<String, Object>> getNextNodeWhenRejectToParent(Long subProcInstId, String activityId,
                                                                   Map<String, Object> otherParams) {
        return getTaskService().getNextNodeWhenRejectToParent(subProcInstId, activityId, otherParams);
    }

    @Override
    public boolean abandonProcessForApi(Long procInstanceId, Map<String, String> userInfo, String reason,
                                        Map<String, Object> messages) {
        return getManagementService().abandonProcessForApi(procInstanceId, userInfo, reason, messages);
    }

    @Override
    public Map<String, Object> getSubmitRemarkConfig(String entityNumber, String operateKey,
                                                      kd.bos.dataentity.entity.DynamicObject dataEntity,
                                                      Map<String, Object> paramMap) {
        // Both flags default to false. The outer catch returns these defaults on any failure,
        // including an unparsable procdefid, so this method never throws.
        Map<String, Object> result = new HashMap<>(4);
        result.put("enabled", false);
        result.put("required", false);
        try {
            // 从paramMap获取procdefid（优先使用）
            Object procdefIdObj = paramMap != null ? paramMap.get("procdefid") : null;
            Long procdefId = null;
            // An explicit procdefid in paramMap takes priority over addressing from the data
            // entity. Its string form must parse as a long.
            if (WfUtils.isNotEmptyString(procdefIdObj)) {
                procdefId = Long.parseLong(procdefIdObj.toString());
            }

            // The entity fallback is used only when no procdefid was given and there is an entity
            // to address from.
            if (WfUtils.isEmpty(procdefId) && dataEntity != null) {
                // 从dataEntity获取procdefid
                // 如果传入了byIds，需要重新查询业务实体对象
                if (paramMap != null && paramMap.get("byIds") != null
                        && dataEntity != null && dataEntity.getPkValue() != null) {
                    try {
                        entityNumber = dataEntity.getDataEntityType().getName();
                        kd.bos.dataentity.entity.DynamicObject dta = WfUtils.findBusinessObject(
                                dataEntity.getPkValue().toString(), entityNumber);
                        if (dta != null) {
                            dataEntity = dta;
                        }
                    } catch (Exception ex) {
                        logger.warn("GetWfAssignPersonsCmd.execute get exception wfmsg:"
                                + WfUtils.getExceptionStacktrace(ex));
                    }
                }

                try {
                    // Resolves which process definition this entity and operation would start. On
                    // failure procdefId stays empty, and the defaults are returned below.
                    AddressProcessCmd addressCmd = new AddressProcessCmd(operateKey, dataEntity);
                    procdefId = ((ProcessEngineConfigurationImpl) ProcessEngines.getDefaultProcessEngine()
                            .getProcessEngineConfiguration()).getCommandExecutor()
                            .execute(addressCmd);
                } catch (Exception e) {
                    warn("getSubmitRemarkConfig: address failed", e);
                }
            }

            if (WfUtils.isEmpty(procdefId)) {
                return result;
            }

            ProcessEngineConfigurationImpl engineConfig = (ProcessEngineConfigurationImpl)
                    ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration();
            // The lambda needs an effectively final copy of procdefId.
            final Long finalProcdefId = procdefId;
            BpmnModel bpmnModel = engineConfig
                    .getCommandExecutor()
                    .execute(commandContext -> ProcessDefinitionUtil.getBpmnModel(finalProcdefId, null));

            // Only the main process's submit-remark settings are read. A missing model or remark
            // model leaves both flags false.
            if (bpmnModel != null && bpmnModel.getMainProcess() != null) {
                SubmitRemarkModel remarkModel = bpmnModel.getMainProcess().getSubmitRemarkModel();
                if (remarkModel != null) {
                    result.put("enabled", remarkModel.isSubmitremarkenabled());
                    result.put("required", remarkModel.isSubmitremarkrequired());
                }
            }
        } catch (Exception e) {
            warn("getSubmitRemarkConfig error", e);
        }
        return result;
    }

    @Override
    public boolean isSubprocessFinished(String bussinessKey, Long superExecutionId) {
        boolean result = false;
        result = getTaskService().isSubprocessFinished(bussinessKey, superExecutionId);
        return result;
    }

    @Override
    public String canWithdrawValidate(String businessKey, boolean HasReadAuth) {
        return getTaskService().canWithdrawValidate(businessKey, HasReadAuth);
    }

    public List<ModelModifyLogInfo> compareProcessDifference(String newestJsonDifference,
                                                             String currentVersionJsonDifference, String processNeedCompare, Set<String> selectPoint) {
        return getManagementService().compareProcessDifference(newestJsonDifference, currentVersionJsonDifference,
                processNeedCompare, selectPoint);
    }

    public List<Map<String, Object>> getCurrentCallActivityMultiInstInfo(Long processInstanceId) {
        if (WfUtils.isEmpty(processInstanceId)) {
            return Collections.emptyList();
        }
        return getRuntimeService().getCurrentCallActivityMultiInstInfo(processInstanceId);
    }

    public void addCallActivityMultiInst(Long processInstanceId, String callActivityId, List<Object> dimensionValues,
                                         Map<String, Object> varsMap) {
        getRuntimeService().addCallActivityMultiInst(processInstanceId, callActivityId, dimensionValues, varsMap);
    }

    public void removeCallActivityMultiInst(Long processInstanceId, String callActivityId,
                                            List<Object> dimensionValues, Map<String, Object> delpolicy) {
        getRuntimeService().removeCallActivityMultiInst(processInstanceId, callActivityId, dimensionValues, delpolicy);
    }

    public List<Map<String, Object>> getAllProcInstPropertiesByBusKey(String businessKey) {
        return WfQueryServiceFactory.getHistoryQueryService().getAllProcInstPropertiesByBusKey(businessKey);
    }

    /**
     * Loads the script file as an IWorkflowPlugin proxy and calls the named method reflectively
     * with args, so the name and argument types must match a public method. Any failure, checked
     * or not, is logged and rethrown wrapped in a RuntimeException.
     */
    public Object invokeKingScriptPlugin(String filePath, String methodName, Object[] args) {

        try {
            IWorkflowPlugin workflowPlugin = (IWorkflowPlugin) ScriptProxyFactory.createPluginProxy(filePath,
                    path -> ProjectInitializerManager.getEngineAutoDebug(path));
            return MethodUtils.invokeMethod(workflowPlugin, methodName, args);
        } catch (Exception ex) {
            error("invokeKingScriptPlugin error", ex);
            throw new RuntimeException(ex);
        }

    }

    public EnabledProcessInfo getAddressingResult(DynamicObject dataObject, String operationNumber) {
        return getRuntimeService().getAddressingResult(dataObject,operationNumber);
    }

    public List<EnabledProcessInfo> getCustomAddressingResult(DynamicObject dataObject, String operationNumber, Map<String, Object> sceneCode) {
        return getRuntimeService().getCustomAddressingResult(dataObject,operationNumber,sceneCode);
    }

    public void recordWfOperationLog(List<OperationLog> operationLogs) {
        // A null or empty list is a no-op, and the repository is never called.
        if(operationLogs == null || operationLogs.size()==0){
            return;
        }

        // Each OperationLog is copied field by field into a new entity. Order and count are kept
        // one to one.
        List<OperationLogEntity> logEntities = new ArrayList<>(operationLogs.size());
        for(OperationLog operationLog : operationLogs){
            OperationLogEntity operationLogEntity = new OperationLogEntityImpl();
            operationLogEntity.setCommentId(operationLog.getCommentId());
            operationLogEntity.setBizIdentifyKey(operationLog.getBizIdentifyKey());
            operationLogEntity.setTaskId(operationLog.getTaskId());
            operationLogEntity.setActivityId(operationLog.getActivityId());
            operationLogEntity.setStep(operationLog.getStep());
            operationLogEntity.setOwnerId(operationLog.getOwnerId());
            operationLogEntity.setAssigneeId(operationLog.getAssigneeId());
            operationLogEntity.setType(operationLog.getType());
            operationLogEntity.setProcDefId(operationLog.getProcDefId());
            operationLogEntity.setProcInstId(operationLog.getProcInstId());
            operationLogEntity.setBusinessKey(operationLog.getBusinessKey());
            operationLogEntity.setBillNo(operationLog.getBillNo());
            operationLogEntity.setTerminalWay(operationLog.getTerminalWay());

            operationLogEntity.setOwner(operationLog.getOwner());
            operationLogEntity.setAssignee(operationLog.getAssignee());
            operationLogEntity.setActivityName(operationLog.getActivityName());
            operationLogEntity.setNOpinion(operationLog.getnOpinion());
            operationLogEntity.setNote(operationLog.getNote());
            operationLogEntity.setBizNote(operationLog.getBizNote());
            operationLogEntity.setResultNumber(operationLog.getResultNumber());
            operationLogEntity.setResultName(operationLog.getResultName());
            operationLogEntity.setDecisionType(operationLog.getDecisionType());

            operationLogEntity.setIsPublic(operationLog.getPublic());
            operationLogEntity.setCreateDate(operationLog.getCreateDate());

            operationLogEntity.setModifyDate(operationLog.getModifyDate());

            logEntities.add(operationLogEntity);
        }
        repositoryService.recordWfOperationLog(logEntities);
    }

    /**
     * Returns false without showing anything when no process is bound to this entity and
     * operation, when preCheck rejects, or when neither the assign-person nor the submit-remark
     * dialog is needed.
     */
    public boolean handleWfDialogStrategy(OperationResult operationResult, EntityOperate operate,
                                          Map<String, String> wfOptionsMap) {
        IFormView view = operate.getView();
        OperateOption option = operate.getOption();
        String modelType = view.getFormShowParameter().getFormConfig().getModelType();
        String scene = resolveScene(modelType);
        String entityId = operate.getEntityId();
        String pageId = operate.getPageId();
        ListSelectedRowCollection listSelectedData = operate.getListSelectedData();
        // For a combined operation, process lookup uses the original operate key rather than the
        // combined one.
        String opKey = operate instanceof ICombinOperate ? ((ICombinOperate) operate).getOriOperateKey()
                : operate.getOperateKey();
        // The "modeltypeforwf" option overrides the form's model type for the checks. The scene
        // and the assign-person dialog still receive the form's own modelType.
        String modeType = option.getVariableValue("modeltypeforwf", "");
        if (WfUtils.isEmpty(modeType)) {
            modeType = modelType;
        }

        TryTriggerProcessTask tryTrigger = new TryTriggerProcessTask();
        if (!tryTrigger.existProcess(entityId, opKey)) {
            return false;
        }
        if (!preCheck(option, modeType)) {
            return false;
        }

        Map<String, String> assignPersonOptions = checkNeedAssignPerson(view, option, entityId, opKey, modeType,
                listSelectedData, wfOptionsMap);
        boolean needAssignPerson = assignPersonOptions != null && !assignPersonOptions.isEmpty();
        // Index 0 says whether a submit remark is needed, and index 1 whether it is required.
        // needAssignPerson is passed in so the remark check knows an assign-person dialog is
        // coming.
        boolean[] remarkResult = checkNeedSubmitRemark(view, option, entityId, opKey, modeType, listSelectedData,
                needAssignPerson, wfOptionsMap);
        boolean needSubmitRemark = remarkResult[0];
        boolean remarkRequired = remarkResult[1];
        if (!needAssignPerson && !needSubmitRemark) {
            return false;
        }

        // 需要指定处理人时优先弹出指定处理人对话框，否则只弹出提交备注对话框
        boolean shown = false;
        if (needAssignPerson) {
            // The remark flags are forwarded so the assign-person dialog is aware of the
            // submit-remark requirement.
            shown = showAssignPersonDialog(view, option, wfOptionsMap, opKey, scene, modelType, entityId, pageId,
                    listSelectedData, needSubmitRemark, remarkRequired);
        } else if (needSubmitRemark) {
            shown = showSubmitRemarkDialog(view, option, wfOptionsMap, opKey, remarkRequired);
        }

        // The result is marked only when a dialog was actually shown and a result object was
        // supplied.
        if (shown && operationResult != null) {
            operationResult.setNeedWfAssignPersons(true);
        }
        return shown;
    }

    // 移动端模型返回mob，其余返回pc
    private String resolveScene(String modelType) {
        // Matching is case-insensitive against four mobile model types. A null or unknown
        // modelType falls through to "pc".
        if (!"mobilebase".equalsIgnoreCase(modelType) && !"mobilebill".equalsIgnoreCase(modelType)
                && !"mobileform".equalsIgnoreCase(modelType) && !"mobilelist".equalsIgnoreCase(modelType)) {
            return "pc";
        }
        return "mob";
    }
}
