package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.api.ModelModifyLogInfo;
import kd.bos.workflow.basedata.DelegateSettingInfo;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicFormMappingEntity;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.engine.management.batchsetting.task.AdvancedPropertyBatchSettingTask;

/**
 * 管理服务: the engine's administration: batch setting of process properties, delegate settings,
 * dynamic form mappings and the model cache of schemes.
 */
public interface ManagementService {

    /**
     * Sets the given properties on the processes of the given schemes (scheme id → process
     * definition ids) of one stencil type, reporting progress through the task.
     */
    void batchSettingAdvancedProperties(String stencilType, Map<Long, List<Long>> classifiedMap,
            List<BatchSettingProperty> properties, AdvancedPropertyBatchSettingTask task);

    /**
     * The process definitions whose batch-setting data is not yet initialised, with or without
     * those that have running instances.
     */
    List<Long> findToBeInitializedProcDefIds(boolean includeOngoing);

    void initProcessInfoByProcDefId(Long procDefId, String language);

    /**
     * Saves and enables each delegate setting; the result holds "failedCount" and the outcome of
     * each setting.
     */
    Map<String, Object> saveAndEnableDelegateSettings(List<DelegateSettingInfo> delegateSettings);

    void deleteDelegateSettings(List<Long> delegateSettingIds);

    List<DynamicFormMappingEntity> getEnableDynamicFormMappingEntitiesByEntityNumbers(Set<String> entityNumbers);

    void removeBPMNModelCacheByScheme(Long schemeId);

    boolean isUserBelongToRole(Long userId, String roleNumber);

    /**
     * Checks that the API action ("suspend", "revoke", "abort", "jump", "addsign", "preComputor")
     * may run on the process instance (or task, for "addsign"); returns null when it may, else the
     * error code of EngineAPIExceptionEnum ("suspended" for a jump on a suspended instance).
     * The extra arguments are the action's own (an AddSignInfo, or source and target node ids).
     */
    String validateApi(Long id, String action, Object... args);

    void abandonProcessInstance(Long processInstanceId, ILocaleString cause);

    void abandonProInstance(Long processInstanceId);

    /** Suspends the running instances the user started and the user's rules, giving the reason. */
    void suspendProcessInstanceAndRuleByUserId(Long userId, ILocaleString suspendReason);

    void activateProcessInstanceAndRuleByUserId(Long userId);

    void suspendProcessInstanceByProcessInstanceId(Long processInstanceId);

    /** Revokes the suspension of each listed instance and of the given one (either may be null). */
    void revokeSuspendProcessInstancesByIds(List<Long> processInstanceIds, Long processInstanceId);

    void jumpToNode(Long processInstanceId, String targetDefKey, String sourceDefKey);

    /** suspended: the instance is suspended and is activated for the jump. */
    void jumpToNode(Long processInstanceId, String targetDefKey, boolean suspended, String sourceDefKey);

    void jumpToNode(Long processInstanceId, String targetDefKey, boolean suspended, String sourceDefKey,
            ILocaleString reason);

    WorkflowRoleResult updateWorkflowRoleApi(List<WorkflowRole> roles);

    boolean abandonProcessForApi(Long processInstanceId, Map<String, String> userInfo, String reason,
            Map<String, Object> messages);

    List<ModelModifyLogInfo> compareProcessDifference(String newestJsonDifference,
            String currentVersionJsonDifference, String processNeedCompare, Set<String> selectPoint);
}
