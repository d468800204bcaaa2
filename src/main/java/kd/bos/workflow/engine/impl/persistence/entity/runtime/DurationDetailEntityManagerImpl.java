package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds DurationDetailEntity records.
 */
public class DurationDetailEntityManagerImpl extends AbstractEntityManager<DurationDetailEntity> implements DurationDetailEntityManager {

    public DurationDetailEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DurationDetailEntity> getManagedEntityClass() {
        return DurationDetailEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_durationdetail";
    }
}
