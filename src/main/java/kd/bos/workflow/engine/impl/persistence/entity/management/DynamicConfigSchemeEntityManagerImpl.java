package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import kd.bos.orm.query.QFilter;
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

    @Override
    public List<DynamicConfigSchemeEntity> findSchemesByIds(String selectFields, List<Long> schemeIds) {
        return findByQueryFilters(new QFilter[] {new QFilter("id", "in", schemeIds)}, selectFields, null);
    }
}
