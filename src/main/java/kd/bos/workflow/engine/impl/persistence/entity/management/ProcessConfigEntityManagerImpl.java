package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ProcessConfigEntity records.
 */
public class ProcessConfigEntityManagerImpl extends AbstractEntityManager<ProcessConfigEntity> implements ProcessConfigEntityManager {

    public ProcessConfigEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcessConfigEntity> getManagedEntityClass() {
        return ProcessConfigEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_processconfig";
    }
}
