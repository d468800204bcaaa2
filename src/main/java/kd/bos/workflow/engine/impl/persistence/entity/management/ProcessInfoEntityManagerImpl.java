package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ProcessInfoEntity records.
 */
public class ProcessInfoEntityManagerImpl extends AbstractEntityManager<ProcessInfoEntity> implements ProcessInfoEntityManager {

    public ProcessInfoEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcessInfoEntity> getManagedEntityClass() {
        return ProcessInfoEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_processinfo";
    }
}
