/*
 * Binds dynamic-resource records to DynamicResourceEntityImpl and implements
 * findByProcessInstanceId as one equality filter passed to the inherited findByQueryFilters; all
 * other storage comes from AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds DynamicResourceEntity records.
 */
public class DynamicResourceEntityManagerImpl extends AbstractEntityManager<DynamicResourceEntity> implements DynamicResourceEntityManager {

    public DynamicResourceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends DynamicResourceEntity> getManagedEntityClass() {
        return DynamicResourceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_dynamicresource";
    }

    @Override
    public List<DynamicResourceEntity> findByProcessInstanceId(Long processInstanceId) {
        // Filters on processInstanceId only, so resources of that instance come back whatever
        // their task, activity or type.
        return findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId)});
    }
}
