package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.basedata.DelegateSettingInfo;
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
}
