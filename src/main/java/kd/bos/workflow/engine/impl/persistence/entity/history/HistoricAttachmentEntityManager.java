package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds HistoricAttachmentEntity records.
 */
public interface HistoricAttachmentEntityManager extends EntityManager<HistoricAttachmentEntity> {

}
