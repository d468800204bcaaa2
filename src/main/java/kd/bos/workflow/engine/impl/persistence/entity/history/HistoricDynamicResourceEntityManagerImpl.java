/*
 * Binds the wf_hidynamicresource entity name to HistoricDynamicResourceEntityImpl. The inherited
 * AbstractEntityManager methods then store and load these records as HistoricDynamicResourceEntity
 * objects. The class adds no queries of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds HistoricDynamicResourceEntity records.
 */
public class HistoricDynamicResourceEntityManagerImpl extends AbstractEntityManager<HistoricDynamicResourceEntity> implements HistoricDynamicResourceEntityManager {

    public HistoricDynamicResourceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricDynamicResourceEntity> getManagedEntityClass() {
        return HistoricDynamicResourceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_hidynamicresource";
    }
}
