package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ExeConversionEntity records.
 */
public class ExeConversionEntityManagerImpl extends AbstractEntityManager<ExeConversionEntity> implements ExeConversionEntityManager {

    public ExeConversionEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ExeConversionEntity> getManagedEntityClass() {
        return ExeConversionEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "bpm_execonversion";
    }
}
