package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds HistoricProcCompactEntity records.
 */
public class HistoricProcCompactEntityManagerImpl extends AbstractEntityManager<HistoricProcCompactEntity> implements HistoricProcCompactEntityManager {

    public HistoricProcCompactEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricProcCompactEntity> getManagedEntityClass() {
        return HistoricProcCompactEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_historicproccompact";
    }
}
