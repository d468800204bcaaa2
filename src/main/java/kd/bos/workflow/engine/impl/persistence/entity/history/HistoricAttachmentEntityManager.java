/*
 * Adds one operation to the standard entity manager: deleting every attachment record that belongs
 * to a given task.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds HistoricAttachmentEntity records.
 */
public interface HistoricAttachmentEntityManager extends EntityManager<HistoricAttachmentEntity> {

    void deleteAttachmentsByTaskId(Long taskId);
}
