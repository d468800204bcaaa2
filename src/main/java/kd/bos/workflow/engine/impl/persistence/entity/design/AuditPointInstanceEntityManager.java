/*
 * Adds a lookup of audit point instances by task id to the generic entity manager operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds AuditPointInstanceEntity records.
 */
public interface AuditPointInstanceEntityManager extends EntityManager<AuditPointInstanceEntity> {

    List<AuditPointInstanceEntity> findAuditPointInstancesByTaskId(Long taskId);
}
