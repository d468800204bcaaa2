/*
 * Writes and removes model snapshots in wf_modeldatachangelog. recordChangeLog builds a record
 * through create, fills its four values and inserts it at once. deleteChangeLogsBySchemeId removes
 * every record of a scheme.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds ModelDataChangeLogEntity records.
 */
public class ModelDataChangeLogEntityManagerImpl extends AbstractEntityManager<ModelDataChangeLogEntity> implements ModelDataChangeLogEntityManager {

    public ModelDataChangeLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ModelDataChangeLogEntity> getManagedEntityClass() {
        return ModelDataChangeLogEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_modeldatachangelog";
    }

    @Override
    public void recordChangeLog(Long procdefId, Long schemeId, Long resourceId, String data) {
        // The ids and data are stored exactly as passed, and nulls are not rejected here.
        ModelDataChangeLogEntity log = create();
        log.setProcdefId(procdefId);
        log.setSchemeId(schemeId);
        log.setResourceId(resourceId);
        log.setData(data);
        insert(log, false);
    }

    @Override
    public void deleteChangeLogsBySchemeId(Long schemeId) {
        // A single equality filter on schemeId, so every snapshot of that scheme is deleted,
        // whatever its process definition or resource.
        deleteByFilters(new QFilter[] {new QFilter("schemeId", "=", schemeId)});
    }
}
