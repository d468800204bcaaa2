package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds DynamicConfigSchemeEntity records.
 */
public class DynamicConfigSchemeEntityManagerImpl extends AbstractEntityManager<DynamicConfigSchemeEntity> implements DynamicConfigSchemeEntityManager {

    public DynamicConfigSchemeEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DynamicConfigSchemeEntity> getManagedEntityClass() {
        return DynamicConfigSchemeEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_processdynamicconfig";
    }
}
