/*
 * Serves audit point instances from wf_auditpointinstance. It binds the manager to
 * AuditPointInstanceEntityImpl and answers the task lookup with a single equality filter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds AuditPointInstanceEntity records.
 */
public class AuditPointInstanceEntityManagerImpl extends AbstractEntityManager<AuditPointInstanceEntity> implements AuditPointInstanceEntityManager {

    public AuditPointInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends AuditPointInstanceEntity> getManagedEntityClass() {
        return AuditPointInstanceEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_auditpointinstance";
    }

    @Override
    public List<AuditPointInstanceEntity> findAuditPointInstancesByTaskId(Long taskId) {
        // The task id goes into the filter as given, on the same "taskId" property that
        // AuditPointInstanceEntityImpl reads and writes, so a rename must change both places.
        return findByQueryFilters(new QFilter[] {new QFilter("taskId", "=", taskId)});
    }
}
