/*
 * Manages suspended jobs: they load into the same JobEntityImpl class as ordinary jobs but are
 * stored in the wf_suspendedjob entity, which getEntityName reports to the shared manager base.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds JobEntity records.
 */
public class SuspendedJobEntityManagerImpl extends AbstractEntityManager<JobEntity> implements SuspendedJobEntityManager {

    public SuspendedJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends JobEntity> getManagedEntityClass() {
        // The same class as ordinary jobs, so suspended records expose every JobEntity accessor.
        return JobEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_suspendedjob";
    }
}
