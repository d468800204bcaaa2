package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds ModelDataChangeLogEntity records.
 */
public interface ModelDataChangeLogEntityManager extends EntityManager<ModelDataChangeLogEntity> {

    /** Keeps the model as it was before a change. */
    void recordChangeLog(Long procdefId, Long schemeId, Long resourceId, String data);

    void deleteChangeLogsBySchemeId(Long schemeId);
}
