/*
 * Ties the bill relation type manager to the bpm_billrelationtype entity and to
 * BillRelationTypeEntityImpl, so the inherited storage and lookup operations load records into
 * that class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds BillRelationTypeEntity records.
 */
public class BillRelationTypeManagerImpl extends AbstractEntityManager<BillRelationTypeEntity> implements BillRelationTypeManager {

    public BillRelationTypeManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends BillRelationTypeEntity> getManagedEntityClass() {
        return BillRelationTypeEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "bpm_billrelationtype";
    }
}
