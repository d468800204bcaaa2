/*
 * Workflow service contract that merges IWorkflowCoreService and IWorkflowService and adds its own
 * members on top. The first five accessors return the engine's runtime, task, repository, history
 * and management service objects, and another returns the configured message-service entries. The
 * rest are operations keyed by ids, business keys, entity numbers or event numbers: starting a
 * process by key and version, applying rules or folders to tasks that already exist, evaluating a
 * condition against a variable scope, firing event subscriptions, completing tasks and call
 * activities, routing a rejection to a parent, abandoning a process and checking whether a
 * withdrawal is allowed.
 */
package kd.bos.workflow.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.msg.MessageServiceConfig;

/**
 * 工作流接口服务
 */
public interface WorkflowService extends IWorkflowCoreService, IWorkflowService {
    RuntimeService getRuntimeService();

    TaskService getTaskService();

    RepositoryService getRepositoryService();

    HistoryService getHistoryService();

    ManagementService getManagementService();

    List<MessageServiceConfig> getMessageServiceConfigs();

    void startProcessInstanceByKeyAndVersion(String processDefinitionKey, String version, String businessKey, Map<String, Object> variables);

    void applyRuleToExistTask(Long ruleId, Long userId, String ruleType);

    void addExistTaskToFold(Long folderId, Long userId, boolean include);

    boolean hasTrueCondition(String condition, VariableScope variableScope);

    void triggerEventSubscribeJobs(DynamicObject[] dataEntities, String eventNumber, Map<String, Object> params);

    Object triggerEventSubscribe(String eventNumber, String businessKey);

    void completeTaskForNewPage(Long taskId, Long userId, String decisionType, String opinion, Map<String, Object> variables);

    void completeCallActivity(Long executionId, Map<String, Object> variables);

    List<Map<String, Object>> getNextNodeWhenRejectToParent(Long taskId, String nodeId, Map<String, Object> params);

    boolean abandonProcessForApi(Long processInstanceId, Map<String, String> reason, String operation, Map<String, Object> params);

    Map<String, Object> getSubmitRemarkConfig(String entityNumber, String operation, DynamicObject bill, Map<String, Object> params);

    boolean isSubprocessFinished(String businessKey, Long processInstanceId);

    String canWithdrawValidate(String businessKey, boolean checkOnly);
}
