/*
 * Supplies the two hooks the abstract manager asks for, ProcessEventEntityImpl as the managed
 * class and wf_processevent as the entity name, and adds no queries of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ProcessEventEntity records.
 */
public class ProcessEventManagerImpl extends AbstractEntityManager<ProcessEventEntity> implements ProcessEventManager {

    public ProcessEventManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcessEventEntity> getManagedEntityClass() {
        return ProcessEventEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_processevent";
    }
}
