package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds TaskCenterRuleEntity records.
 */
public class TaskCenterRuleEntityManagerImpl extends AbstractEntityManager<TaskCenterRuleEntity> implements TaskCenterRuleEntityManager {

    public TaskCenterRuleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskCenterRuleEntity> getManagedEntityClass() {
        return TaskCenterRuleEntityImpl.class;
    }
}
