package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A snapshot of a process model taken before a change (wf_modeldatachangelog).
 */
public interface ModelDataChangeLogEntity extends Entity {

    void setProcdefId(Long procdefId);

    void setSchemeId(Long schemeId);

    void setResourceId(Long resourceId);

    void setData(String data);
}
