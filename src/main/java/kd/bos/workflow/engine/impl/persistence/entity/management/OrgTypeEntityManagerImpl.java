/*
 * Binds the organization type manager to the wf_orgtype entity and to OrgTypeEntityImpl, so the
 * inherited AbstractEntityManager operations can load and store those records. It adds no queries
 * of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds OrgTypeEntity records.
 */
public class OrgTypeEntityManagerImpl extends AbstractEntityManager<OrgTypeEntity> implements OrgTypeEntityManager {

    public OrgTypeEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends OrgTypeEntity> getManagedEntityClass() {
        return OrgTypeEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_orgtype";
    }
}
