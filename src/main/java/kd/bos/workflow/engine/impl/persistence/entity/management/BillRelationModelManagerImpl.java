/*
 * Ties the bill relation model manager to the bpm_billrelationmodel entity and to
 * BillRelationModelEntityImpl, so the inherited storage and lookup operations load records into
 * that class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds BillRelationModelEntity records.
 */
public class BillRelationModelManagerImpl extends AbstractEntityManager<BillRelationModelEntity> implements BillRelationModelManager {

    public BillRelationModelManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends BillRelationModelEntity> getManagedEntityClass() {
        return BillRelationModelEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "bpm_billrelationmodel";
    }
}
