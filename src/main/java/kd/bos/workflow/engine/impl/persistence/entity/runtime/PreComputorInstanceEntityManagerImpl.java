package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds PreComputorInstanceEntity records.
 */
public class PreComputorInstanceEntityManagerImpl extends AbstractEntityManager<PreComputorInstanceEntity> implements PreComputorInstanceEntityManager {

    public PreComputorInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends PreComputorInstanceEntity> getManagedEntityClass() {
        return PreComputorInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_precomputorinstance";
    }
}
