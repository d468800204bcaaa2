/*
 * Declares the workflow service's operations: triggering processes, task lists and counts,
 * comments and approval records, multi-language packages, process definitions and schemes,
 * instance control, and roles. Callers reach the implementation only through these signatures, so
 * changing one affects every caller. Several methods come as overloads that add a filter map, an
 * order-by clause or an explicit user id.
 */
package kd.bos.workflow.api;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.Comment;

/**
 * 流程服务对外接口（由 WorkflowService 实现，以微服务方式调用）
 */
public interface IWorkflowService {

    <T> T getJobManager(Class<T> clazz);

    /**
     * Takes a model id and returns its ProcessModel.
     */
    ProcessModel getProcess(Long modelId);

    /**
     * This overload names the bill by id, operation and entity number; the next one takes the bill
     * objects themselves and has no entity-number argument.
     */
    void tryTriggerProcess(String billId, String operation, String entityNumber, Map<String, Object> variable);

    void tryTriggerProcess(DynamicObject[] objs, String operation, Map<String, Object> variable);

    void addComment(Comment comment);

    void updateTrdRelatedProcComment(String relationValue, Comment comment);

    Comment createNewComment();

    /**
     * These task-list methods page with start and limit; each longer overload adds a SQL filter
     * map and then an order-by text.
     */
    DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid);

    DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid, Map<String, String> sqlFilterMap);

    DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String uid, Map<String, String> sqlFilterMap, String orderBy);

    DynamicObjectCollection getHandledTasksByUserId(int start, int limit, String uid, Map<String, String> sqlFilterMap);

    DynamicObjectCollection getHandledTasksByUserId(int start, int limit, String uid, Map<String, String> sqlFilterMap, String orderBy);

    DynamicObjectCollection getApplyTasksByStartId(int start, int limit, String uid, Map<String, String> sqlFilterMap);

    /**
     * Counts one user's tasks of one kind, with the kind given as a type string.
     */
    Long getTaskCountByType(String uid, String type);

    List<IApprovalRecordGroup> getApprovalRecords(String entityNumber, String businessKey, boolean allRecord);

    /**
     * Circulates many tasks at once to several users and reports per-batch results in a
     * BatchOperateResult.
     */
    BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds, Long senderUserId, ILocaleString circulationMsg);

    List<Long> getWorkflowModelMultiLanguageIdsByAppId(String applicationId);

    List<Map<String, Object>> getWorkflowTemplateMultiLanguageIdsByCategoryId(Long categoryId);

    List<Map<String, Object>> getWorkflowResourceIdsByCategoryId(Long categoryId);

    List<Map<String, Object>> getWorkflowModelResourceIdsByCategoryId(Long categoryId);

    Object getProcessCategoryData();

    Object getProcessTemplateCategoryData();

    /**
     * This method applies multi-language words to models and templates; the next two build
     * packages from the same kind of map.
     */
    void applyWorkflowMultiLanguageWords4ModelAndTpl(Map<String, Object> mutiLangDatas);

    Map<String, Object> makeWorkflowMultiLanguagePackage4ModelAndTpl(Map<String, Object> mutiLangDatas);

    Map<String, Object> makeMultiLanguagePackage4PreSetFile(Map<String, Object> mutiLangDatas);

    Map<String, Object> getProcessInstancePropertiesByBusinesskey(String businessKey);

    void rebuildBillSummaryConfigRuntimeMeta(DynamicObject billSummmaryConfigObject);

    Map<String, Object> getSensitiveFieldInfo(String entityId, DynamicObject[] dataEntities, String operationKey, Map<String, Object> wfVar, String category, boolean fromApi);

    DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, Integer start, Integer limit, String starterOrSubjectFilter, String timeFilter, Map<String, Object> paramFilter);

    String addSign(Long taskId, AddSignInfo addSignInfo);

    IPreComputorRecord getPreComputorRecord(Long procInstId);

    /**
     * This overload takes no user id; the next one names the replying user explicitly.
     */
    void taskCoordinateReply(Long taskId, ILocaleString opinion, List<Map<String, Object>> attch);

    void taskCoordinateReply(Long taskId, ILocaleString opinion, List<Map<String, Object>> attch, Long userId);

    void withdrawTaskByBusinessKeyAndUserId(String bizKey, Long userId);

    List<String> getArchiveRouteKeys(String baseEntityId, List<ArchiveRouteIndexCondition> indexConditions);

    /**
     * Answers with a map rather than a typed result.
     */
    Map<String, Object> withdrawTransferTask(Long taskId, Long userId);

    void withdrawTask(Long historicTaskId, Long nextTaskAssignId);

    void withdrawCoordinateTaskReply(Long coordinateId, Long replierId);

    List<Map<String, Object>> getEnabledProcDefByEntityNumber(String businessEntity);

    Map<String, Object> getProcDefById(Long procDefId);

    /**
     * disableProcess and enableProcess each take a single definition id.
     */
    void disableProcess(Long procDefId);

    void enableProcess(Long procDefId);

    Map<String, Object> getProcSchemeBySchemeId(Long procSchemeId);

    Map<String, Object> getProcSchemeBySchemeNumber(String schemeNumber);

    List<WFFlowElement> getProcElementsByProcDefId(Long processDefId);

    List<WFFlowElement> getProcElementsBySchemeId(Long schemeId);

    List<WFFlowElement> getProcElementsBySchemeNumber(String schemeNumber);

    /**
     * Lists every scheme of one process definition; the single-scheme getters above look one
     * scheme up by id or by number.
     */
    List<Map<String, Object>> getProcSchemesByProcDefId(Long procDefId);

    Map<String, Object> getProcDefByNumberAndVerson(String processNumber, String version);

    Map<String, Object> getVariablesByProcInstId(Long procInstId, String[] variableKeys);

    /**
     * Suspends one instance; revokeSuspendProcessInstancesByIds reverses it and also takes a
     * single instance id, not a list.
     */
    void suspendProcessInstanceByProcessInstanceId(Long procInstId);

    void revokeSuspendProcessInstancesByIds(Long procInstId);

    void abortProcessInstance(Long procInstId);

    /**
     * The next overload does the same jump but also records a localised reason.
     */
    void jumpToNode(Long procInstId, String targetDefKey, String sourceDefKey);

    void jumpToNodeWithReason(Long procInstId, String targetDefKey, String sourceDefKey, ILocaleString reson);

    /**
     * Takes a list of roles and answers with a WorkflowRoleResult.
     */
    WorkflowRoleResult updateWorkflowRole(List<WorkflowRole> param);

    /**
     * Looks up a process instance id from its bill's business key and entity number.
     */
    Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber);

    List<DynamicObject> findOperationLogByProcInstId(Long processInstanceId, String selectFeilds, String orderBy);

    /**
     * This overload names the instance by id; the next one names it by process number and business
     * key.
     */
    void addProcessRelationPerson(Long processInstanceId, List<Long> assigneeIds);

    void addProcessRelationPerson(String processNumber, String businessKey, List<Long> assigneeIds);
}
