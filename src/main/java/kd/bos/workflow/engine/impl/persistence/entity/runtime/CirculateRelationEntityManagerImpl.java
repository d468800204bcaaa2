/*
 * Ties circulate-relation records into the generic manager: getManagedEntityClass picks
 * CirculateRelationEntityImpl as the wrapper class and getEntityName names the stored record type.
 * Every other operation is inherited from AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds CirculateRelationEntity records.
 */
public class CirculateRelationEntityManagerImpl extends AbstractEntityManager<CirculateRelationEntity> implements CirculateRelationEntityManager {

    public CirculateRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends CirculateRelationEntity> getManagedEntityClass() {
        return CirculateRelationEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        // Same string as CirculateRelationEntityImpl.getDynObjTypeName; change both together.
        return "wf_circulaterelation";
    }
}
