package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds FailedJobEntity records.
 */
public class FailedJobEntityManagerImpl extends AbstractEntityManager<FailedJobEntity> implements FailedJobEntityManager {

    public FailedJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends FailedJobEntity> getManagedEntityClass() {
        return FailedJobEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_failedjob";
    }
}
