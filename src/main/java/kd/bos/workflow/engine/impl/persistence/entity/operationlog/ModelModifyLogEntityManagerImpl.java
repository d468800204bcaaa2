package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ModelModifyLogEntity records.
 */
public class ModelModifyLogEntityManagerImpl extends AbstractEntityManager<ModelModifyLogEntity> implements ModelModifyLogEntityManager {

    public ModelModifyLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ModelModifyLogEntity> getManagedEntityClass() {
        return ModelModifyLogEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_modeldatachangelog";
    }
}
