/*
 * Supplies the abstract manager with ProcessInfoDetailEntityImpl and wf_processinfodetail and adds
 * nothing else. The process info entity reaches it through the engine configuration to load
 * details by processInfoId, and the process info manager uses it to insert details and to group
 * them.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ProcessInfoDetailEntity records.
 */
public class ProcessInfoDetailEntityManagerImpl extends AbstractEntityManager<ProcessInfoDetailEntity> implements ProcessInfoDetailEntityManager {

    public ProcessInfoDetailEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcessInfoDetailEntity> getManagedEntityClass() {
        return ProcessInfoDetailEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_processinfodetail";
    }
}
