package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds BillSubjectModelEntity records.
 */
public interface BillSubjectModelEntityManager extends EntityManager<BillSubjectModelEntity> {

}
