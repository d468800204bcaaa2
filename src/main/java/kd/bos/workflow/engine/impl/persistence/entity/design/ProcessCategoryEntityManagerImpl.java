package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ProcessCategoryEntity records.
 */
public class ProcessCategoryEntityManagerImpl extends AbstractEntityManager<ProcessCategoryEntity> implements ProcessCategoryEntityManager {

    public ProcessCategoryEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcessCategoryEntity> getManagedEntityClass() {
        return ProcessCategoryEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_processcagetory";
    }
}
