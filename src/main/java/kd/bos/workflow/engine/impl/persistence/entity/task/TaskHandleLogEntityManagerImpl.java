package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds TaskHandleLogEntity records.
 */
public class TaskHandleLogEntityManagerImpl extends AbstractEntityManager<TaskHandleLogEntity> implements TaskHandleLogEntityManager {

    public TaskHandleLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskHandleLogEntity> getManagedEntityClass() {
        return TaskHandleLogEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_taskhandlelog";
    }
}
