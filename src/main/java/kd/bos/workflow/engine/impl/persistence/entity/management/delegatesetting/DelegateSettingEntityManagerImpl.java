/*
 * Supplies the abstract manager with DelegateSettingEntityImpl as the managed class and
 * wf_delegatesetting as the entity name, and adds no queries of its own beyond those it inherits.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds DelegateSettingEntity records.
 */
public class DelegateSettingEntityManagerImpl extends AbstractEntityManager<DelegateSettingEntity> implements DelegateSettingEntityManager {

    public DelegateSettingEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DelegateSettingEntity> getManagedEntityClass() {
        return DelegateSettingEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_delegatesetting";
    }
}
