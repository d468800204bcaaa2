/*
 * Serves resource records from wf_resource for the generic entity manager, and it answers the bulk
 * id lookup with one filtered query.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.Collection;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ResourceEntity records.
 */
public class ResourceEntityManagerImpl extends AbstractEntityManager<ResourceEntity> implements ResourceEntityManager {

    public ResourceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ResourceEntity> getManagedEntityClass() {
        return ResourceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_resource";
    }

    @Override
    public List<ResourceEntity> findResourcesByIds(Collection<Long> resourceIds) {
        // The whole collection goes into one "in" filter on id, so a single findByQueryFilters
        // call covers every requested id.
        return findByQueryFilters(new QFilter[] {new QFilter("id", "in", resourceIds)});
    }
}
