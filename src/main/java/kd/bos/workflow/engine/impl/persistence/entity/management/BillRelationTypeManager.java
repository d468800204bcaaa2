package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * Stores and finds BillRelationTypeEntity records.
 */
public interface BillRelationTypeManager extends EntityManager<BillRelationTypeEntity> {

}
