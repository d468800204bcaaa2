/*
 * Binds the key auditor manager to the wf_keyauditor entity and to KeyAuditorEntityImpl. This lets
 * the inherited AbstractEntityManager operations know which entity to query and which class to
 * build. It adds no lookups of its own.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds KeyAuditorEntity records.
 */
public class KeyAuditorEntityManagerImpl extends AbstractEntityManager<KeyAuditorEntity> implements KeyAuditorEntityManager {

    public KeyAuditorEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends KeyAuditorEntity> getManagedEntityClass() {
        return KeyAuditorEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_keyauditor";
    }
}
