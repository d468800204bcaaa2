/*
 * Manages attachment records of the wf_hiattachment type, pairs them with
 * HistoricAttachmentEntityImpl, and deletes them by task id through one inherited filter delete.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * Stores and finds HistoricAttachmentEntity records.
 */
public class HistoricAttachmentEntityManagerImpl extends AbstractEntityManager<HistoricAttachmentEntity> implements HistoricAttachmentEntityManager {

    public HistoricAttachmentEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricAttachmentEntity> getManagedEntityClass() {
        return HistoricAttachmentEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_hiattachment";
    }

    @Override
    public void deleteAttachmentsByTaskId(Long taskId) {
        // A single equality filter on taskId removes all of the task's rows in one call; a task
        // with no attachments matches no rows.
        deleteByFilters(new QFilter[] {new QFilter("taskId", "=", taskId)});
    }
}
