package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds HiUserActInstEntity records.
 */
public class HiUserActInstEntityManagerImpl extends AbstractEntityManager<HiUserActInstEntity> implements HiUserActInstEntityManager {

    public HiUserActInstEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HiUserActInstEntity> getManagedEntityClass() {
        return HiUserActInstEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_hiuseractinst";
    }
}
