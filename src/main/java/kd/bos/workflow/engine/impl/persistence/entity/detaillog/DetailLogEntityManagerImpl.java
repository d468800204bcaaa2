package kd.bos.workflow.engine.impl.persistence.entity.detaillog;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds DetailLogEntity records.
 */
public class DetailLogEntityManagerImpl extends AbstractEntityManager<DetailLogEntity> implements DetailLogEntityManager {

    public DetailLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DetailLogEntity> getManagedEntityClass() {
        return DetailLogEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_detaillog";
    }
}
