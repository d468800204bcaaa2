package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds AuditPointInstanceEntity records.
 */
public interface AuditPointInstanceEntityManager extends EntityManager<AuditPointInstanceEntity> {

}
