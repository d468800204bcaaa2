/*
 * Gives the generic entity manager what it needs for resource relation records, the class to build
 * and the entity name; every other operation comes from AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ResourceRelationEntity records.
 */
public class ResourceRelationEntityManagerImpl extends AbstractEntityManager<ResourceRelationEntity> implements ResourceRelationEntityManager {

    public ResourceRelationEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ResourceRelationEntity> getManagedEntityClass() {
        return ResourceRelationEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        // Matches the type name that ResourceRelationEntityImpl returns from getDynObjTypeName.
        return "wf_resourcerelation";
    }
}
